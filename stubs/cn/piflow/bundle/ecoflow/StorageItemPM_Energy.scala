// Stand-in for PiFlow's EcoFlow storage-term stop, which no registry serves: over rows in time
// order, adds `heatStorage` and `vaporStorage`, the sums over the seven layers of height times the
// change since the row before, divided by `time_interval`; both null on the first row.
package cn.piflow.bundle.ecoflow

import cn.piflow.{JobContext, JobInputStream, JobOutputStream}
import cn.piflow.conf.ConfigurableStop
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, lag, monotonically_increasing_id}

class StorageItemPM_Energy extends ConfigurableStop {
  private var props = Map.empty[String, Any]

  def setProperties(map: Map[String, Any]): Unit = props = map

  def perform(in: JobInputStream, out: JobOutputStream, context: JobContext): Unit = {
    val heights = props("equipmentHeightDifference").toString.split(",").map(_.trim.toDouble)
    val order = Window.orderBy(monotonically_increasing_id())
    def storage(key: String) = props(key).toString.split(",").map(_.trim).zip(heights)
      .map { case (field, height) => (col(field) - lag(col(field), 1).over(order)) * height }
      .reduce(_ + _) / props("time_interval").toString.toDouble
    out.write(in.read().withColumn("heatStorage", storage("everyTaFields"))
      .withColumn("vaporStorage", storage("everyPvaporFields")))
  }
}
