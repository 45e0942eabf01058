/*
 * Keeps one process-wide map from fixed string keys to service objects: each typed setter writes
 * one key, and each typed getter reads it back and casts it. Every access to the map goes through
 * the private synchronized get and set or through clear(), all sharing the class lock. Passing
 * null to a setter empties its slot, so a getter returns null both before registration and after
 * removal or clear(). Many slots have a setter but no getter here, so within this class they are
 * only written.
 */
package coldfusion.server;

import coldfusion.log.LogService;
import coldfusion.osgi.services.ApacheDerbyService;
import coldfusion.osgi.services.AwsLambdaService;
import coldfusion.osgi.services.AzureBlobModuleService;
import coldfusion.osgi.services.CachingService;
import coldfusion.osgi.services.CronService;
import coldfusion.osgi.services.DB2DriverService;
import coldfusion.osgi.services.DynamoDBService;
import coldfusion.osgi.services.ExcelService;
import coldfusion.osgi.services.FTPService;
import coldfusion.osgi.services.FirestoreService;
import coldfusion.osgi.services.GraphQLClientService;
import coldfusion.osgi.services.ImageService;
import coldfusion.osgi.services.InformixDriverService;
import coldfusion.osgi.services.MySQLDriverService;
import coldfusion.osgi.services.OracleDriverService;
import coldfusion.osgi.services.PDFService;
import coldfusion.osgi.services.PostgreSQLDriverService;
import coldfusion.osgi.services.PresentationService;
import coldfusion.osgi.services.PrintService;
import coldfusion.osgi.services.PubSubService;
import coldfusion.osgi.services.S3ModuleService;
import coldfusion.osgi.services.SQLServerDriverService;
import coldfusion.osgi.services.SamlService;
import coldfusion.osgi.services.SequeLinkDriverService;
import coldfusion.osgi.services.SessionStorageService;
import coldfusion.osgi.services.StorageService;
import coldfusion.osgi.registry.MSGraphRegistry;
import coldfusion.runtime.ClientScopeService;
import coldfusion.serverless.LambdaXRayService;

import java.util.HashMap;
import java.util.Map;

/**
 * The static registry of the server's services: one slot per service, filled by CFService
 * as each service starts and emptied by clear() when the server stops.
 */
public class ServiceFactory {
    /**
     * A global flag kept outside the map; clear() resets it to false, but direct reads and writes
     * of the field take no lock.
     */
    public static boolean isAjaxEnabled = false;
    /**
     * Unlike isAjaxEnabled, clear() leaves this flag unchanged.
     */
    public static boolean shouldForceInitialize = false;
    /**
     * Keys are case-sensitive, so a getter finds a service only under the exact spelling its
     * setter used, e.g. "NewGraphing".
     */
    private static final Map<String, Object> services = new HashMap<>();

    /**
     * Unchecked, so callers of getStoreService(true) need no throws clause; the message reads e.g.
     * "The Store service is not available."
     */
    public static class ServiceNotAvailableException extends RuntimeException {
        public ServiceNotAvailableException(String name) {
            super("The " + name + " service is not available.");
        }
    }

    /**
     * Synchronized on the class like set and clear, so a lookup never sees the HashMap in the
     * middle of an update; an absent key gives null.
     */
    private static synchronized Object get(String name) {
        return services.get(name);
    }

    /**
     * Null removes the key instead of storing null, so the map holds only non-null values and null
     * from get means the slot is unregistered.
     */
    private static synchronized void set(String name, Object service) {
        if (service == null) {
            services.remove(name);
        } else {
            services.put(name, service);
        }
    }

    /**
     * Empties every slot at once and resets isAjaxEnabled; the services are only forgotten here,
     * not stopped.
     */
    public static synchronized void clear() {
        services.clear();
        isAjaxEnabled = false;
    }

    /**
     * True from the first non-null setRuntimeService until that slot is cleared or set to null.
     */
    public static boolean isRuntimeServiceInitialized() {
        return get("Runtime") != null;
    }

    /**
     * With required=true an empty slot becomes ServiceNotAvailableException; with required=false
     * the caller gets null and must check it.
     */
    public static StoreService getStoreService(boolean required) {
        StoreService s = (StoreService) get("Store");
        if (s == null && required) {
            throw new ServiceNotAvailableException("Store");
        }
        return s;
    }

    /**
     * This getter and the ones after it return null for an empty slot instead of throwing.
     */
    public static RuntimeService getRuntimeService() {
        return (RuntimeService) get("Runtime");
    }

    /**
     * Each setter writes one fixed key, and a second call replaces the earlier service.
     */
    public static void setRuntimeService(RuntimeService service) {
        set("Runtime", service);
    }

    /**
     * The cast in every getter holds because each key is written only by its own typed setter, and
     * all keys are distinct.
     */
    public static SecurityService getSecurityService() {
        return (SecurityService) get("Security");
    }

    public static void setSecurityService(SecurityService service) {
        set("Security", service);
    }

    public static LicenseService getLicenseService() {
        return (LicenseService) get("License");
    }

    public static void setLicenseService(LicenseService service) {
        set("License", service);
    }

    /**
     * Stored under "Logging" although the type is LogService; getter and setter must keep the same
     * key.
     */
    public static LogService getLoggingService() {
        return (LogService) get("Logging");
    }

    public static void setLoggingService(LogService service) {
        set("Logging", service);
    }

    public static DataSourceService getDataSourceService() {
        return (DataSourceService) get("DataSource");
    }

    public static void setDataSourceService(DataSourceService service) {
        set("DataSource", service);
    }

    /**
     * Returns null while no debugging service is registered, so callers check before calling
     * getDebugger.
     */
    public static DebuggingService getDebuggingService() {
        return (DebuggingService) get("Debugging");
    }

    public static void setDebuggingService(DebuggingService service) {
        set("Debugging", service);
    }

    /**
     * ReportService does not extend Service, yet it shares the map because values are stored as
     * plain Objects.
     */
    public static ReportService getReportService() {
        return (ReportService) get("Report");
    }

    public static void setReportService(ReportService service) {
        set("Report", service);
    }

    public static XmlRpcService getXmlRpcService() {
        return (XmlRpcService) get("XmlRpc");
    }

    public static void setXmlRpcService(XmlRpcService service) {
        set("XmlRpc", service);
    }

    public static ArchiveDeployService getArchiveDeployService() {
        return (ArchiveDeployService) get("ArchiveDeploy");
    }

    public static void setArchiveDeployService(ArchiveDeployService service) {
        set("ArchiveDeploy", service);
    }

    /**
     * Key and method name say NewGraphing while the type is GraphingService; rename both together
     * or the getter finds nothing.
     */
    public static GraphingService getNewGraphingService() {
        return (GraphingService) get("NewGraphing");
    }

    public static void setNewGraphingService(GraphingService service) {
        set("NewGraphing", service);
    }

    public static MetricsService getMetricsService() {
        return (MetricsService) get("Metrics");
    }

    public static void setMetricsService(MetricsService service) {
        set("Metrics", service);
    }

    /**
     * ClientScopeService comes from the runtime package; the slot works like the others.
     */
    public static ClientScopeService getClientScopeService() {
        return (ClientScopeService) get("ClientScope");
    }

    public static void setClientScopeService(ClientScopeService service) {
        set("ClientScope", service);
    }

    public static RegistryService getRegistryService() {
        return (RegistryService) get("Registry");
    }

    public static void setRegistryService(RegistryService service) {
        set("Registry", service);
    }

    /**
     * CronService and the later module types come from the osgi.services package.
     */
    public static CronService getCronService() {
        return (CronService) get("Cron");
    }

    public static void setCronService(CronService service) {
        set("Cron", service);
    }

    public static SolrService getSolrService() {
        return (SolrService) get("Solr");
    }

    public static void setSolrService(SolrService service) {
        set("Solr", service);
    }

    public static MailSpoolService getMailSpoolService() {
        return (MailSpoolService) get("MailSpool");
    }

    public static void setMailSpoolService(MailSpoolService service) {
        set("MailSpool", service);
    }

    public static SchedulerService getSchedulerService() {
        return (SchedulerService) get("Scheduler");
    }

    public static void setSchedulerService(SchedulerService service) {
        set("Scheduler", service);
    }

    public static DocumentService getDocumentService() {
        return (DocumentService) get("Document");
    }

    public static void setDocumentService(DocumentService service) {
        set("Document", service);
    }

    /**
     * The key is "EventProcessor" while the type is EventGatewayService.
     */
    public static EventGatewayService getEventProcessorService() {
        return (EventGatewayService) get("EventProcessor");
    }

    public static void setEventProcessorService(EventGatewayService service) {
        set("EventProcessor", service);
    }

    public static DotNetService getDotNetService() {
        return (DotNetService) get("DotNet");
    }

    public static void setDotNetService(DotNetService service) {
        set("DotNet", service);
    }

    /**
     * Resolves to coldfusion.server.WatchService, not java.nio.file.WatchService, because the
     * same-package type wins without an import.
     */
    public static WatchService getWatchService() {
        return (WatchService) get("Watch");
    }

    public static void setWatchService(WatchService service) {
        set("Watch", service);
    }

    public static MonitoringService getMonitoringService() {
        return (MonitoringService) get("Monitoring");
    }

    public static void setMonitoringService(MonitoringService service) {
        set("Monitoring", service);
    }

    /**
     * Fills the slot getStoreService reads; StoreService's own STORES map by scheme is separate
     * from this registry.
     */
    public static void setStoreService(StoreService service) {
        set("Store", service);
    }

    /**
     * Setters typed as Object accept any value, and none of these slots has a getter here.
     */
    public static void setNoSQLService(Object service) {
        set("NoSQL", service);
    }

    public static void setJaxRsService(JaxRsService service) {
        set("JaxRs", service);
    }

    /**
     * "LambdaXRay" is a separate key from "Lambda" further down.
     */
    public static void setLambdaXRayService(LambdaXRayService service) {
        set("LambdaXRay", service);
    }

    /**
     * Language, CloudConfig, GraphQLConfig, SecureStorage and VendorCredential are all untyped,
     * write-only slots.
     */
    public static void setLanguageService(Object service) {
        set("Language", service);
    }

    public static void setCloudConfigService(Object service) {
        set("CloudConfig", service);
    }

    public static void setGraphQLConfigService(Object service) {
        set("GraphQLConfig", service);
    }

    public static void setSecureStorageService(Object service) {
        set("SecureStorage", service);
    }

    public static void setVendorCredentialService(Object service) {
        set("VendorCredential", service);
    }

    /**
     * "OrmSearch" and "Orm" are distinct keys holding different types.
     */
    public static void setOrmSearchService(ORMSearchService service) {
        set("OrmSearch", service);
    }

    public static void setCorbaService(CorbaService service) {
        set("Corba", service);
    }

    /**
     * "PDFG" and "PDF" are distinct keys holding different types.
     */
    public static void setPDFGService(PDFGService service) {
        set("PDFG", service);
    }

    /**
     * The key is spelled "Websocket" while the method and type say WebSocket.
     */
    public static void setWebsocketService(WebSocketService service) {
        set("Websocket", service);
    }

    public static void setSqsService(SQSService service) {
        set("Sqs", service);
    }

    public static void setSnsService(SNSService service) {
        set("Sns", service);
    }

    public static void setServiceBusService(ServiceBusService service) {
        set("ServiceBus", service);
    }

    public static void setOrmService(ORMService service) {
        set("Orm", service);
    }

    /**
     * Stored under "PDF", separate from the "PDFG" slot above.
     */
    public static void setPDFService(PDFService service) {
        set("PDF", service);
    }

    public static void setImageService(ImageService service) {
        set("Image", service);
    }

    public static void setCachingService(CachingService service) {
        set("Caching", service);
    }

    public static void setSessionStorageService(SessionStorageService service) {
        set("SessionStorage", service);
    }

    /**
     * The key is "Lambda" while the type is AwsLambdaService.
     */
    public static void setLambdaService(AwsLambdaService service) {
        set("Lambda", service);
    }

    public static void setAzureBlobService(AzureBlobModuleService service) {
        set("AzureBlob", service);
    }

    /**
     * "GraphQLClient" is separate from the untyped "GraphQLConfig" slot.
     */
    public static void setGraphQLClientService(GraphQLClientService service) {
        set("GraphQLClient", service);
    }

    public static void setApacheDerbyService(ApacheDerbyService service) {
        set("ApacheDerby", service);
    }

    /**
     * The driver setters give each database driver module its own key.
     */
    public static void setOracleDriverService(OracleDriverService service) {
        set("OracleDriver", service);
    }

    public static void setMySQLDriverService(MySQLDriverService service) {
        set("MySQLDriver", service);
    }

    public static void setSqlServerDriverService(SQLServerDriverService service) {
        set("SqlServerDriver", service);
    }

    public static void setDb2DriverService(DB2DriverService service) {
        set("Db2Driver", service);
    }

    public static void setInformixDriverService(InformixDriverService service) {
        set("InformixDriver", service);
    }

    public static void setPostgreSQLDriverService(PostgreSQLDriverService service) {
        set("PostgreSQLDriver", service);
    }

    public static void setPubSubService(PubSubService service) {
        set("PubSub", service);
    }

    public static void setDynamoDBService(DynamoDBService service) {
        set("DynamoDB", service);
    }

    public static void setFTPService(FTPService service) {
        set("FTP", service);
    }

    public static void setPrintService(PrintService service) {
        set("Print", service);
    }

    public static void setPresentationService(PresentationService service) {
        set("Presentation", service);
    }

    public static void setExcelService(ExcelService service) {
        set("Excel", service);
    }

    public static void setSamlService(SamlService service) {
        set("Saml", service);
    }

    /**
     * The key is "S3" while the type is S3ModuleService.
     */
    public static void setS3Service(S3ModuleService service) {
        set("S3", service);
    }

    public static void setFirestoreService(FirestoreService service) {
        set("Firestore", service);
    }

    public static void setStorageService(StorageService service) {
        set("Storage", service);
    }

    /**
     * The key is spelled "Sequelink" while the type is SequeLinkDriverService.
     */
    public static void setSequelinkService(SequeLinkDriverService service) {
        set("Sequelink", service);
    }

    /**
     * This type comes from the osgi.registry package rather than osgi.services; the key is
     * "MsGraph".
     */
    public static void setMsGraphService(MSGraphRegistry service) {
        set("MsGraph", service);
    }
}
