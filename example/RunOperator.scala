// Does the host's part: creates the operator named by the first argument, prints what it infers
// and previews for the JSON parameters of the second, then processes the CSV file of the third as
// input `in` and prints the result records.
import com.fasterxml.jackson.databind.ObjectMapper
import java.nio.file.{Files, Paths}
import xstream.execution.{PreviewLimits, StreamDescriptor}
import xstream.operator.{LocalContext, TransformOperator}

object RunOperator {
  def main(args: Array[String]): Unit = {
    val Array(className, json, csv) = args
    val operator = Class.forName(className).getDeclaredConstructor().newInstance()
      .asInstanceOf[TransformOperator]
    val params = new ObjectMapper().readTree(json)
    val root = LocalContext.csv(Files.readString(Paths.get(csv)))
    val inputs = Map("in" -> StreamDescriptor(Set("records"), Set("arrow"), Some(root.getSchema), "known"))
    println(operator.inferOutputs(inputs, params))
    println(operator.previewOutputs(inputs, params, new PreviewLimits {}))
    val ctx = LocalContext(params, Map("in" -> root))
    operator.process(ctx)
    print(ctx.written)
  }
}
