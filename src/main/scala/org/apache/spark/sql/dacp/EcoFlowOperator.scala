/*
 * Wraps a reflectively loaded ConfigurableStop as a TransformOperator. Parameters are checked
 * against an exact key set and per-key patterns. Arrow record inputs are copied into Spark
 * DataFrames keyed by the stop's port names, and the stop runs against adapter input, output and
 * context objects. Its single Dataset is then streamed back as Arrow batches on the "result"
 * output. inferOutputs only validates and reports an unknown schema, previewOutputs yields
 * nothing, and process owns a local Spark session and an Arrow allocator for the length of one
 * call.
 */
package org.apache.spark.sql.dacp

import com.fasterxml.jackson.databind.JsonNode
import java.io.ByteArrayInputStream
import org.apache.arrow.memory.RootAllocator
import org.apache.arrow.vector.ipc.ArrowStreamReader
import org.apache.spark.sql.{Dataset, Row, SparkSession}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.UnsafeProjection
import org.apache.spark.sql.execution.arrow.ArrowConverters
import org.apache.spark.sql.util.ArrowUtils
import org.apache.spark.sql.vectorized.{ArrowColumnVector, ColumnVector, ColumnarBatch}
import scala.collection.mutable.ArrayBuffer
import scala.jdk.CollectionConverters._
import cn.piflow.{JobContext, JobInputStream, JobOutputStream}
import cn.piflow.conf.ConfigurableStop
import xstream.execution.{InferenceDiagnostic, InferenceResult, OutputSample, PreviewLimits, StreamDescriptor}
import xstream.operator.{OperatorContext, TransformOperator}

/**
 * className must name a ConfigurableStop with a no-argument constructor; ports maps operator input
 * names to the port names the stop reads; required is the exact set of parameter keys.
 */
abstract class EcoFlowOperator(
  className: String,
  ports: Map[String, String],
  required: Set[String]
) extends TransformOperator {
  /**
   * Matches "3", "-2.5", "1.", ".5" and "1e-3", but not "", "e5" or ".".
   */
  private val number = """[+-]?(?:[0-9]+(?:\.[0-9]*)?|\.[0-9]+)(?:[eE][+-]?[0-9]+)?"""
  private val field = """[A-Za-z_][A-Za-z0-9_]{0,99}"""
  private val numeric = Set(
    "longitude", "latitude", "maxValue", "minValue", "flagValue",
    "qualityControlMarkerValue", "multiple", "para_H",
    "equipmentHeightDifference", "time_interval", "partitionNum", "mdv_num")
  /**
   * One column-to-literal test such as "temp >= -5"; only a bare number may stand on the right.
   */
  private val comparison = s"""$field\\s*(?:<=|>=|<>|!=|=|<|>)\\s*$number"""

  /**
   * Fails through require with IllegalArgumentException on the first bad key; otherwise returns
   * every value as its original string.
   */
  private def validated(params: JsonNode): Map[String, Any] = {
    require(params.isObject && params.fieldNames.asScala.toSet == required,
      "missing or unexpected parameters")
    params.fields.asScala.map { entry =>
      val key = entry.getKey
      val value = entry.getValue
      require(value.isTextual, s"parameter must be a string: $key")
      val text = value.asText
      require(text.length <= 2048, s"parameter is too long: $key")
      if (key == "additionalCondition") {
        // An empty condition passes, and so does "a > 1 and b <= 2.5", because (?i) makes AND and
        // OR case-insensitive.
        require(text.isEmpty ||
          text.matches(s"(?i)$comparison(?:\\s+(?:AND|OR)\\s+$comparison)*"),
          "expected numeric column comparisons")
      } else if (key == "statisticalType") {
        require(Set("stddev", "variance")(text), "expected stddev or variance")
      } else if (numeric(key)) {
        // The -1 limit keeps trailing empty parts, so "1,2," fails because its last part is empty.
        val parts = text.split(",", -1).map(_.trim)
        // Only equipmentHeightDifference may hold a list; every other numeric key takes exactly
        // one number.
        val ok = (parts.length == 1 || key == "equipmentHeightDifference") &&
          parts.forall(p => p.matches(number) && p.toDouble.isFinite)
        require(ok, s"expected finite numeric value: $key")
        if (key == "partitionNum")
          require(text.toInt >= 1 && text.toInt <= 8, "partitionNum must be between 1 and 8")
        if (key == "mdv_num")
          require(text.toInt >= 1 && text.toInt <= 365, "mdv_num must be between 1 and 365")
      } else {
        // Each comma-separated item, trimmed, must be an identifier, so "a, b" passes while "" and
        // "a,,b" fail.
        require(text.split(",", -1).forall(_.trim.matches(field)),
          s"expected column identifiers: $key")
      }
      key -> (text: Any)
    }.toMap
  }

  final def inferOutputs(
    inputs: Map[String, StreamDescriptor],
    params: JsonNode
  ): InferenceResult = {
    // Input names must equal the ports keys exactly, with none missing and none extra.
    require(inputs.keySet == ports.keySet, "unexpected input ports")
    validated(params)
    InferenceResult(
      Map("result" -> StreamDescriptor(
        Set("records"), Set("arrow"), None, "unknown")),
      Vector(InferenceDiagnostic(
        "warning", "spark_dynamic_schema",
        "Spark output schema requires execution")))
  }

  override def previewOutputs(
    inputs: Map[String, StreamDescriptor],
    params: JsonNode,
    limits: PreviewLimits
  ): Map[String, OutputSample] = Map.empty

  def process(ctx: OperatorContext): Unit = {
    require(ctx.inputNames.toSet == ports.keySet, "unexpected input ports")
    val p = validated(ctx.params)
    val stop = Class.forName(className).getDeclaredConstructor()
      .newInstance().asInstanceOf[ConfigurableStop]
    stop.setProperties(p)
    // Adapter-specific checks that the generic validation cannot express, for example exactly
    // seven nonnegative layer heights.
    if (className.contains("StorageItemPM_")) {
      val heights = p("equipmentHeightDifference").toString.split(",")
        .map(_.trim.toDouble)
      require(heights.length == 7 && heights.forall(x => x.isFinite && x >= 0),
        "seven finite nonnegative layer heights required")
      require(p("everyTaFields").toString.split(",").length == 7,
        "seven temperature fields required")
      p.get("everyPvaporFields").foreach(x =>
        require(x.toString.split(",").length == 7, "seven vapor fields required"))
      require(p("time_interval").toString.toInt > 0,
        "positive interval in seconds required")
    }
    if (className.contains("WildSpotCulling")) {
      require(!p("fields").toString.contains(",") && p("fields").toString.nonEmpty,
        "this outlier adapter accepts one field per step")
      require(Set("stddev", "variance").contains(p("statisticalType").toString),
        "statisticalType must be stddev or variance")
      require(p("multiple").toString.toDouble >= 0,
        "multiple must be nonnegative")
      require(p("flagValue").toString.toDouble.isFinite,
        "flagValue must be finite")
    }
    // The window must be positive; for classes ending in MDV_G it must also be odd, so 5 passes
    // and 4 fails.
    p.get("mdv_num").foreach { value =>
      val window = value.toString.toInt
      require(window > 0 &&
        (!className.endsWith("MDV_G") || window % 2 == 1),
        "positive window required; sliding MDV requires odd window")
    }

    // Spark runs in-process with two threads, bound to loopback, with a UTC session time zone.
    val spark = SparkSession.builder()
      .master("local[2]").appName("DACP EcoFlow")
      .config("spark.ui.enabled", "false")
      .config("spark.driver.host", "127.0.0.1")
      .config("spark.driver.bindAddress", "127.0.0.1")
      .config("spark.sql.shuffle.partitions", "2")
      .config("spark.sql.adaptive.enabled", "false")
      .config("spark.sql.autoBroadcastJoinThreshold", "-1")
      .config("spark.rpc.netty.dispatcher.numThreads", "2")
      .config("spark.shuffle.io.serverThreads", "2")
      .config("spark.shuffle.io.clientThreads", "2")
      .config("spark.sql.session.timeZone", "UTC")
      .config("spark.sql.ansi.enabled", "false")
      .config("spark.sql.legacy.allowUntypedScalaUDF", "true")
      .getOrCreate()
    spark.sparkContext.setLogLevel("ERROR")
    val allocator = new RootAllocator()
    try {
      val inputs = ctx.inputNames.map { name =>
        val in = ctx.input(name)
        require(in.representation == "records", "records input required")
        val schema = ArrowUtils.fromArrowSchema(in.schema)
        val projection = UnsafeProjection.create(schema)
        val rows = ArrayBuffer.empty[InternalRow]
        var bytes = 0L
        // bytes accumulates across all batches of this input, and the limits are checked before a
        // batch is converted, so an oversized batch is rejected before any of its rows are
        // buffered.
        in.foreachRecords { root =>
          bytes += root.getFieldVectors.asScala.map(_.getBufferSize.toLong).sum
          require(bytes <= 128L * 1024 * 1024 &&
            rows.size + root.getRowCount <= 1000000,
            "Spark input exceeds 128 MiB or one million rows")
          val batch = new ColumnarBatch(
            root.getFieldVectors.asScala.map(v => new ArrowColumnVector(v)).toArray[ColumnVector],
            root.getRowCount)
          // copy is needed because the projection reuses its output row; without it, every
          // buffered row would show the last row's data.
          batch.rowIterator.asScala.foreach(row => rows += projection(row).copy())
        }
        // Each DataFrame is keyed by the stop's port name, not the operator input name. The cast
        // reaches internalCreateDataFrame, which builds the DataFrame from InternalRows without
        // converting them back to Row.
        ports(name) -> spark.asInstanceOf[org.apache.spark.sql.classic.SparkSession]
          .internalCreateDataFrame(
            spark.sparkContext.parallelize(rows.toVector, 2),
            schema)
      }.toMap

      val input = new JobInputStream {
        def read(): Dataset[Row] = {
          // The portless read is only unambiguous when there is exactly one input.
          require(inputs.size == 1, "named input required")
          inputs.values.head
        }
        def read(port: String): Dataset[Row] =
          inputs.getOrElse(port, throw new IllegalArgumentException(
            s"unknown upstream input: $port"))
      }
      // Holds the stop's output; a second write fails, so the stop must write exactly once.
      var result: Option[Dataset[Row]] = None
      val output = new JobOutputStream {
        def write(df: Dataset[Row]): Unit = {
          require(result.isEmpty, "single output expected")
          result = Some(df)
        }
      }
      val context = new JobContext {
        // The context supplies only the SparkSession; a request for any other type fails.
        def get[T](implicit m: Manifest[T]): T = {
          require(m.runtimeClass == classOf[SparkSession])
          spark.asInstanceOf[T]
        }
      }
      stop.perform(input, output, context)
      val df = result.getOrElse(throw new IllegalStateException(
        "upstream operator produced no result"))
      val schema = ArrowUtils.toArrowSchema(df.schema, "UTC", true, false)
      val out = ctx.recordsOutput("result", schema)
      // Rows are copied because toRdd may reuse row objects. Each element is one serialized Arrow
      // IPC stream of at most 1024 rows and roughly 1 MiB, which is decoded here and written in
      // turn.
      val batches = ArrowConverters.toBatchWithSchemaIterator(
        df.queryExecution.toRdd.map(_.copy()).toLocalIterator,
        df.schema, 1024L, 1024L * 1024L, "UTC", true, false)
      try {
        while (batches.hasNext) {
          val reader = new ArrowStreamReader(
            new ByteArrayInputStream(batches.next()), allocator)
          // The reader is closed after each stream, so its buffers are returned before the
          // allocator is closed.
          try while (reader.loadNextBatch())
            out.write(reader.getVectorSchemaRoot)
          finally reader.close()
        }
      } finally batches.close()
    } finally {
      // The allocator is closed before the session is stopped, on both success and failure.
      allocator.close(); spark.stop()
    }
  }
}
