// Stand-in for the operator host's operator API (xstream.operator), which no registry serves:
// only the members that EcoFlowOperator uses.
package xstream.operator

import com.fasterxml.jackson.databind.JsonNode
import org.apache.arrow.vector.VectorSchemaRoot
import org.apache.arrow.vector.types.pojo.Schema
import xstream.execution.{InferenceResult, OutputSample, PreviewLimits, StreamDescriptor}

trait TransformOperator {
  def inferOutputs(inputs: Map[String, StreamDescriptor], params: JsonNode): InferenceResult
  def previewOutputs(
    inputs: Map[String, StreamDescriptor],
    params: JsonNode,
    limits: PreviewLimits
  ): Map[String, OutputSample]
  def process(ctx: OperatorContext): Unit
}

trait OperatorContext {
  def inputNames: Seq[String]
  def params: JsonNode
  def input(name: String): RecordsInput
  def recordsOutput(name: String, schema: Schema): RecordsOutput
}

trait RecordsInput {
  def representation: String
  def schema: Schema
  def foreachRecords(f: VectorSchemaRoot => Unit): Unit
}

trait RecordsOutput {
  def write(root: VectorSchemaRoot): Unit
}
