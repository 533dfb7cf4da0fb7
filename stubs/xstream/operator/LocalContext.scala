// Stand-in for the operator host: an OperatorContext over in-memory Arrow records, whose records
// outputs append each written batch as TSV to `written`.
package xstream.operator

import com.fasterxml.jackson.databind.JsonNode
import org.apache.arrow.memory.RootAllocator
import org.apache.arrow.vector.{Float8Vector, VectorSchemaRoot}
import org.apache.arrow.vector.types.FloatingPointPrecision.DOUBLE
import org.apache.arrow.vector.types.pojo.{ArrowType, Field, Schema}
import scala.jdk.CollectionConverters._

case class LocalContext(params: JsonNode, inputs: Map[String, VectorSchemaRoot])
    extends OperatorContext {
  val written = new StringBuilder

  def inputNames: Seq[String] = inputs.keys.toSeq

  def input(name: String): RecordsInput = new RecordsInput {
    def representation: String = "records"
    def schema: Schema = inputs(name).getSchema
    def foreachRecords(f: VectorSchemaRoot => Unit): Unit = f(inputs(name))
  }

  def recordsOutput(name: String, schema: Schema): RecordsOutput =
    root => written.append(root.contentToTSVString)
}

object LocalContext {
  /** CSV text with a header of column names, then rows of numbers; an empty cell is null. */
  def csv(text: String): VectorSchemaRoot = {
    val lines = text.linesIterator.toVector
    val fields = lines.head.split(",").map(name =>
      Field.nullable(name.trim, new ArrowType.FloatingPoint(DOUBLE)))
    val root = VectorSchemaRoot.create(new Schema(fields.toList.asJava), new RootAllocator())
    root.allocateNew()
    for ((line, row) <- lines.tail.zipWithIndex;
         (cell, column) <- line.split(",", -1).map(_.trim).zipWithIndex if cell.nonEmpty)
      root.getVector(column).asInstanceOf[Float8Vector].setSafe(row, cell.toDouble)
    root.setRowCount(lines.size - 1)
    root
  }
}
