// Stand-in for the SQL layer's ParameterList type: an empty type, as no query runs without the SQL Executive.
package coldfusion.sql;

public class ParameterList {
}
