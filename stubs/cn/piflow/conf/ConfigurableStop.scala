// Stand-in for PiFlow's ConfigurableStop (cn.piflow.conf), which no registry serves: only the
// members that EcoFlowOperator calls.
package cn.piflow.conf

import cn.piflow.{JobContext, JobInputStream, JobOutputStream}

abstract class ConfigurableStop {
  def setProperties(map: Map[String, Any]): Unit
  def perform(in: JobInputStream, out: JobOutputStream, context: JobContext): Unit
}
