/*
 * Nests an empty abstract base and seven empty final subclasses in one interface; none holds state
 * or behaviour, so only their types tell them apart.
 */
package accessibility;

public interface SpanFamily {
    abstract class SpanBase {
    }
    final class SpanVariantG extends SpanBase{
    }

    final class SpanVariantH extends SpanBase{
    }

    final class SpanVariantF extends SpanBase{
    }

    final class SpanVariantE extends SpanBase{
    }

    final class SpanVariantD extends SpanBase{
    }
    final class SpanVariantC extends SpanBase{
    }

    final class SpanVariantB extends SpanBase{
    }
}
