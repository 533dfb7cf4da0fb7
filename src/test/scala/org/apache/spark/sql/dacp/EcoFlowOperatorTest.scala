/*
 * Runs the three EcoFlow operators on small in-memory tables and compares the TSV they write. It
 * also checks inference and preview on an input of unknown schema, and that malformed parameters,
 * unexpected ports and rule breaks specific to one stop are refused with IllegalArgumentException.
 */
package org.apache.spark.sql.dacp

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import org.junit.Assert._
import org.junit.Test
import scala.jdk.CollectionConverters._
import xstream.execution.{PreviewLimits, StreamDescriptor}
import xstream.operator.LocalContext

class EcoFlowOperatorTest {
  private val records = StreamDescriptor(Set("records"), Set("arrow"), None, "unknown")
  private val in = Map("in" -> records)
  private val culling = Map[String, Any](
    "fields" -> "co2", "statisticalType" -> "stddev", "multiple" -> "2", "flagValue" -> "-9999")

  private val storage = Map[String, Any]("everyTaFields" -> "t,t,t,t,t,t,t",
    "everyPvaporFields" -> "v,v,v,v,v,v,v", "equipmentHeightDifference" -> "1,2,3,4,5,6,7",
    "time_interval" -> "4")

  /**
   * Jackson keeps each value's type, so the case that sets `fields` to 1 becomes a JSON number
   * rather than text.
   */
  private def json(params: Map[String, Any]): JsonNode =
    new ObjectMapper().valueToTree[JsonNode](params.asJava)

  private def run(operator: EcoFlowOperator, params: Map[String, Any], csv: String): String = {
    val ctx = LocalContext(json(params), Map("in" -> LocalContext.csv(csv)))
    operator.process(ctx)
    ctx.written.toString
  }

  /**
   * The action is by-name so that it first runs inside the lambda; a strict argument would throw
   * before assertThrows could catch it.
   */
  private def refused(action: => Any): Unit =
    assertThrows(classOf[IllegalArgumentException], () => action)

  @Test def infersOneRecordsResultOfUnknownSchemaAndPreviewsNothing(): Unit = {
    val operator = new WildSpotCullingOperator
    val inferred = operator.inferOutputs(in, json(culling))
    assertEquals(Map("result" -> records), inferred.outputs)
    assertEquals(Vector("warning" -> "spark_dynamic_schema"),
      inferred.diagnostics.map(d => d.severity -> d.code))
    assertTrue(operator.previewOutputs(in, json(culling), new PreviewLimits {}).isEmpty)
  }

  /**
   * The eight values have mean 13.75 and sample deviation about 34.85, giving a limit near 69.7.
   * Only 100, which is 86.25 off the mean, becomes -9999, and the empty cell stays null.
   */
  @Test def cullsSpike(): Unit =
    assertEquals("co2\n1.0\n2.0\n1.0\nnull\n2.0\n1.0\n2.0\n1.0\n-9999.0\n",
      run(new WildSpotCullingOperator, culling, "co2\n1\n2\n1\n\n2\n1\n2\n1\n100"))

  /**
   * The heights sum to 28 and time_interval is 4, so the second row gets (3-1)*28/4 = 14 and
   * (1-0)*28/4 = 7. The first row has no row before it, so both terms are null.
   */
  @Test def addsStorageTerms(): Unit =
    assertEquals("t\tv\theatStorage\tvaporStorage\n1.0\t0.0\tnull\tnull\n" +
      "3.0\t1.0\t14.0\t7.0\n4.0\t3.0\t7.0\t14.0\n",
      run(new StorageItemPMOperator, storage, "t,v\n1,0\n3,1\n4,3"))

  /**
   * mdv_num 3 gives a window of one row on each side. The gaps become mean(1,5) = 3, then 5 and 9,
   * because the other neighbour of each is itself null.
   */
  @Test def fillsGapsWithSlidingMeans(): Unit =
    assertEquals("x\n1.0\n3.0\n5.0\n5.0\n9.0\n9.0\n",
      run(new MdvGOperator, Map("fields" -> "x", "mdv_num" -> "3"), "x\n1\n\n5\n\n\n9"))

  /**
   * Accepted and refused values bracket each rule: mdv_num 365 passes but 0 and 366 fail, and
   * partitionNum 8 passes but 9 fails.
   */
  @Test def validatedRefusesMalformedParameters(): Unit = {
    val operator = new EcoFlowOperator("none", Map("in" -> "in"), Set(
      "additionalCondition", "equipmentHeightDifference", "partitionNum", "mdv_num", "fields")) {}
    val valid = Map[String, Any]("additionalCondition" -> "", "equipmentHeightDifference" -> "1, 2",
      "partitionNum" -> "8", "mdv_num" -> "365", "fields" -> "a,b_1")
    def infer(params: Map[String, Any]) = operator.inferOutputs(in, json(params))
    infer(valid)
    infer(valid + ("additionalCondition" -> "ta > -3 and rh<=.5 OR x <> 1e-3 or y=2."))
    refused(infer(valid - "fields"))
    refused(infer(valid + ("extra" -> "a")))
    refused(infer(valid + ("fields" -> 1)))
    refused(infer(valid + ("fields" -> ("a," * 1024 + "a"))))
    for (condition <- Seq("ta > b", "ta > 1 AND", "ta > NaN"))
      refused(infer(valid + ("additionalCondition" -> condition)))
    for (number <- Seq("NaN", "1e400", "1,2", "0", "9"))
      refused(infer(valid + ("partitionNum" -> number)))
    for (number <- Seq("0", "366"))
      refused(infer(valid + ("mdv_num" -> number)))
    refused(infer(valid + ("equipmentHeightDifference" -> "1,2,")))
    for (fields <- Seq("", "a,"))
      refused(infer(valid + ("fields" -> fields)))
  }

  /**
   * Each of the last three cases breaks a rule of one stop only: two fields for culling, six
   * heights for seven layers, and mdv_num 4.
   */
  @Test def refusesUnexpectedPortsAndEachStopsOwnRules(): Unit = {
    val operator = new WildSpotCullingOperator
    refused(operator.inferOutputs(Map("other" -> records), json(culling)))
    refused(operator.process(LocalContext(json(culling), Map.empty)))
    refused(run(operator, culling + ("fields" -> "co2,h2o"), "co2,h2o\n1,2"))
    refused(run(new StorageItemPMOperator,
      storage + ("equipmentHeightDifference" -> "1,2,3,4,5,6"), "t,v\n1,0"))
    refused(run(new MdvGOperator, Map("fields" -> "x", "mdv_num" -> "4"), "x\n1"))
  }
}
