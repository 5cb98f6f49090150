// Stand-in for the type-analysis engine's input port, which can't be had here: where data flows into an invocation.
package org.whitesource.analysis.ar.nodes;

public class InDataPort
{
    private final Connection connection;

    public InDataPort(Connection connection)
    {
        this.connection = connection;
    }

    public Connection getConnection()
    {
        return connection;
    }
}
