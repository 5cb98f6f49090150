package unnamed;

/**
 * The two results of one analysis step.
 */
public final class AnalysisResult<A, B>
{
    public final A first;
    public final B second;

    public AnalysisResult(A first, B second)
    {
        this.first = first;
        this.second = second;
    }
}
