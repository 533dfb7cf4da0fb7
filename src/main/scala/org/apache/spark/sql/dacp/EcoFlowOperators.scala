package org.apache.spark.sql.dacp

final class WildSpotCullingOperator extends EcoFlowOperator(
  "cn.piflow.bundle.ecoflow.WildSpotCulling", Map("in" -> "in"),
  Set("fields", "statisticalType", "multiple", "flagValue"))
