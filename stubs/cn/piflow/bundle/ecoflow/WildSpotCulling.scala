// Stand-in for PiFlow's EcoFlow outlier culling stop, which no registry serves: replaces each value
// of the one field that lies farther from the mean than `multiple` standard deviations (or
// variances) by `flagValue`.
package cn.piflow.bundle.ecoflow

import cn.piflow.{JobContext, JobInputStream, JobOutputStream}
import cn.piflow.conf.ConfigurableStop
import org.apache.spark.sql.functions.{abs, avg, col, stddev_samp, var_samp, when}

class WildSpotCulling extends ConfigurableStop {
  private var props = Map.empty[String, Any]

  def setProperties(map: Map[String, Any]): Unit = props = map

  def perform(in: JobInputStream, out: JobOutputStream, context: JobContext): Unit = {
    val df = in.read()
    val field = props("fields").toString
    val values = col(field)
    val spread = if (props("statisticalType") == "variance") var_samp(values) else stddev_samp(values)
    val stats = df.agg(avg(values), spread).head
    val limit = props("multiple").toString.toDouble * stats.getDouble(1)
    out.write(df.withColumn(field,
      when(abs(values - stats.getDouble(0)) > limit, props("flagValue").toString.toDouble)
        .otherwise(values)))
  }
}
