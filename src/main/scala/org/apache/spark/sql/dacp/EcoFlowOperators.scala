/*
 * Binds three EcoFlow stop classes by name to operators, each mapping its one input port "in" to
 * the stop's "in" and listing the parameter names it takes.
 */
package org.apache.spark.sql.dacp

final class WildSpotCullingOperator extends EcoFlowOperator(
  "cn.piflow.bundle.ecoflow.WildSpotCulling", Map("in" -> "in"),
  Set("fields", "statisticalType", "multiple", "flagValue"))

final class StorageItemPMOperator extends EcoFlowOperator(
  "cn.piflow.bundle.ecoflow.StorageItemPM_Energy", Map("in" -> "in"),
  Set("everyTaFields", "everyPvaporFields", "equipmentHeightDifference", "time_interval"))

final class MdvGOperator extends EcoFlowOperator(
  "cn.piflow.bundle.ecoflow.MDV_G", Map("in" -> "in"), Set("fields", "mdv_num"))
