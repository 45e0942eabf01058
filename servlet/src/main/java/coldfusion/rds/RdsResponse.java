package coldfusion.rds;

/**
 * The response of an RDS request; ModulesServlet answers through the string doProcess returns.
 */
public class RdsResponse {
}
