// Stand-in for PiFlow's EcoFlow sliding mean-diurnal-variation gap filling, which no registry
// serves: over rows in time order, replaces each null of the one field by the mean of the non-null
// values among the `mdv_num` rows centred on it.
package cn.piflow.bundle.ecoflow

import cn.piflow.{JobContext, JobInputStream, JobOutputStream}
import cn.piflow.conf.ConfigurableStop
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{avg, coalesce, col, monotonically_increasing_id}

class MDV_G extends ConfigurableStop {
  private var props = Map.empty[String, Any]

  def setProperties(map: Map[String, Any]): Unit = props = map

  def perform(in: JobInputStream, out: JobOutputStream, context: JobContext): Unit = {
    val field = props("fields").toString
    val half = props("mdv_num").toString.toInt / 2
    val window = Window.orderBy(monotonically_increasing_id()).rowsBetween(-half, half)
    out.write(in.read().withColumn(field, coalesce(col(field), avg(col(field)).over(window))))
  }
}
