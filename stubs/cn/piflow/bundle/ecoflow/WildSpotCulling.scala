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

  def perform(in: JobInputStream, out: JobOutputStream, pec: JobContext): Unit = {
    val df = in.read()
    val field = col(props("fields").toString)
    val spread = if (props("statisticalType") == "variance") var_samp(field) else stddev_samp(field)
    val stats = df.agg(avg(field), spread).head
    val limit = props("multiple").toString.toDouble * stats.getDouble(1)
    out.write(df.withColumn(props("fields").toString,
      when(abs(field - stats.getDouble(0)) > limit, props("flagValue").toString.toDouble)
        .otherwise(field)))
  }
}
