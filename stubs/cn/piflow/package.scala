// Stand-in for PiFlow's job API (cn.piflow), which no registry serves: only the members that
// EcoFlowOperator and the EcoFlow stand-ins use.
package cn.piflow

import org.apache.spark.sql.{Dataset, Row}

trait JobInputStream {
  def read(): Dataset[Row]
  def read(port: String): Dataset[Row]
}

trait JobOutputStream {
  def write(df: Dataset[Row]): Unit
}

trait JobContext {
  def get[T](implicit m: Manifest[T]): T
}
