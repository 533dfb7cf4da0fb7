// Stand-in for the operator host's execution API (xstream.execution), which no registry serves:
// only the members that EcoFlowOperator uses.
package xstream.execution

import org.apache.arrow.vector.types.pojo.Schema

case class StreamDescriptor(
  representations: Set[String],
  formats: Set[String],
  schema: Option[Schema],
  schemaState: String)

case class InferenceDiagnostic(severity: String, code: String, message: String)

case class InferenceResult(
  outputs: Map[String, StreamDescriptor],
  diagnostics: Vector[InferenceDiagnostic])

trait OutputSample

trait PreviewLimits
