/*
 * Holds the string keys under which the admin REST classes store values on a servlet request with
 * setAttribute and read them back with getAttribute. Each value is the prefix below plus a
 * hand-written lower-camel suffix. Request attributes last only as long as their request, so a
 * value stored under one of these keys is seen only while that request is handled.
 */
package com.esri.arcgis.discovery.admin.rest;

/**
 * The names of the attributes that the admin REST classes keep on an HttpServletRequest. A name
 * says what the attribute holds: the admin request object is stored under its class name, as in
 * {@code wsh.util.RequestScopeAttributes}; every other attribute under this package's name and the
 * constant's, so that no two attributes share a name.
 */
public class RequestScopeAttributes {
  /**
   * Ends in a dot so that a suffix joins it as a qualified name: PREFIX + "metric" gives
   * "com.esri.arcgis.discovery.admin.rest.metric". The Servlet specification reserves attribute
   * names starting with java., javax., sun. and com.sun., and this prefix stays clear of all of
   * them.
   */
  private static final String PREFIX = "com.esri.arcgis.discovery.admin.rest.";

  /** The {@link AdminRequest} of the request, under that class's name. */
  public static final String ADMIN_REQUEST_OBJ = PREFIX + "AdminRequest";
  /**
   * The constants, ADMIN_REQUEST_OBJ included, run in ASCII order of their names, with '_' sorting
   * after every capital letter. A new key belongs in its sorted place, where a repeated suffix
   * would sit next to its twin. Two constants with one suffix would be a single attribute, and the
   * later setAttribute would replace the earlier value.
   */
  public static final String ARRAY_OF_CACHE_DIRS = PREFIX + "arrayOfCacheDirs";
  public static final String ARRAY_OF_CLUSTERS = PREFIX + "arrayOfClusters";
  public static final String ARRAY_OF_DIRECTORIES = PREFIX + "arrayOfDirectories";
  public static final String ARRAY_OF_EVENTS = PREFIX + "arrayOfEvents";
  public static final String ARRAY_OF_EXTNS = PREFIX + "arrayOfExtns";
  public static final String ARRAY_OF_FOLDERS = PREFIX + "arrayOfFolders";
  public static final String ARRAY_OF_ITEMS = PREFIX + "arrayOfItems";
  public static final String ARRAY_OF_JOBS_DIRS = PREFIX + "arrayOfJobsDirs";
  public static final String ARRAY_OF_MACHINES = PREFIX + "arrayOfMachines";
  public static final String ARRAY_OF_METRICS = PREFIX + "arrayOfMetrics";
  public static final String ARRAY_OF_OUTPUT_DIRS = PREFIX + "arrayOfOutputDirs";
  public static final String ARRAY_OF_PERMISSIONS = PREFIX + "arrayOfPermissions";
  public static final String ARRAY_OF_ROLES = PREFIX + "arrayOfRoles";
  public static final String ARRAY_OF_SERVICES = PREFIX + "arrayOfServices";
  public static final String ARRAY_OF_SERVICE_STAT_INFO = PREFIX + "arrayOfServiceStatInfo";
  public static final String ARRAY_OF_SUMMARY_REPORTS = PREFIX + "arrayOfSummaryReports";
  public static final String ARRAY_OF_USERS = PREFIX + "arrayOfUsers";
  public static final String ARRAY_OF_WEB_ADAPTORS = PREFIX + "arrayOfWebAdaptors";
  /**
   * ASYNC_JOBS sorts before ASYNC_JOB_ID because 'S' comes before '_' in ASCII.
   */
  public static final String ASYNC_JOBS = PREFIX + "asyncJobs";
  public static final String ASYNC_JOB_ID = PREFIX + "asyncJobId";
  public static final String ATOM_RESPONSE_STRING = PREFIX + "atomResponseString";
  public static final String CERT_ALIAS = PREFIX + "certAlias";
  public static final String CERT_CSR = PREFIX + "certCsr";
  public static final String CERT_INFO = PREFIX + "certInfo";
  public static final String CLEAR_CACHE_RESPONSE = PREFIX + "clearCacheResponse";
  public static final String CLUSTER = PREFIX + "cluster";
  public static final String CLUSTER_NAME = PREFIX + "clusterName";
  public static final String CONFIG_STORE_CONN = PREFIX + "configStoreConn";
  public static final String CURRENT_VERSION = PREFIX + "currentVersion";
  public static final String DATASPACE_CONFIG = PREFIX + "dataspaceConfig";
  public static final String DATA_STORE_ITEM = PREFIX + "dataStoreItem";
  public static final String DATA_STORE_VALIDATE_ITEM = PREFIX + "dataStoreValidateItem";
  public static final String DATA_VALIDATION_RESULTS = PREFIX + "dataValidationResults";
  public static final String DEFAULT_CLUSTER = PREFIX + "defaultCluster";
  public static final String DEFAULT_PROTOCOL = PREFIX + "defaultProtocol";
  public static final String DEFAULT_TCP_PROTOCOL = PREFIX + "defaultTcpProtocol";
  public static final String DEFAULT_UDP_PROTOCOL = PREFIX + "defaultUdpProtocol";
  public static final String ERROR_CODE = PREFIX + "errorCode";
  /**
   * Differs from the next key only by its final s. The two are separate attributes, and
   * getAttribute on whichever was never set returns null, not the other's value.
   */
  public static final String ERROR_REPORTS_COUNTER = PREFIX + "errorReportsCounter";
  public static final String ERROR_REPORTS_COUNTERS = PREFIX + "errorReportsCounters";
  public static final String EXCEPTION = PREFIX + "exception";
  public static final String EXPORT_LOCATION = PREFIX + "exportLocation";
  public static final String FILE_RESPONSE = PREFIX + "fileResponse";
  public static final String FILE_RESPONSE_CONTENT_TYPE = PREFIX + "fileResponseContentType";
  public static final String FIND_RESULTS = PREFIX + "findResults";
  public static final String FOLDER_INFO = PREFIX + "folderInfo";
  public static final String FOLDER_SERVICE_EXISTS = PREFIX + "folderServiceExists";
  public static final String HAS_CHILD_PERMS_CONFLICT = PREFIX + "hasChildPermsConflict";
  public static final String IMPORT_OP_RESULTS = PREFIX + "importOpResults";
  /**
   * The suffix is written out by hand, not derived from the constant's name: this key is
   * "isRolestoreReadonly", not "isRoleStoreReadOnly". SEARCH_INDEXINGSTATUS and
   * SERVICESDIRECTORY_CONFIG work the same way. The string, not the constant's spelling, is the
   * attribute's name.
   */
  public static final String IS_ROLESTORE_READONLY = PREFIX + "isRolestoreReadonly";
  public static final String IS_USERSTORE_READONLY = PREFIX + "isUserstoreReadonly";
  /**
   * getAttribute returns Object whatever the key, so a reader must cast to the exact type the
   * writer stored. A mismatch fails with ClassCastException at that cast, and a key's name such as
   * this one or XML_RESPONSE_STRING does not fix the type.
   */
  public static final String JSON_RESPONSE = PREFIX + "jsonResponse";
  public static final String LIST_OF_CERTS = PREFIX + "listOfCerts";
  public static final String LOG_SETTINGS = PREFIX + "logSettings";
  public static final String MACHINE = PREFIX + "machine";
  public static final String MACHINE_CONFIG = PREFIX + "machineConfig";
  public static final String MACHINE_NAME = PREFIX + "machineName";
  public static final String MAP_OF_EXTNS = PREFIX + "mapOfExtns";
  public static final String MAP_OF_MACHINE_STATUS = PREFIX + "mapOfMachineStatus";
  public static final String MAP_OF_STARTUP_RESULTS = PREFIX + "mapOfStartupResults";
  /**
   * METRIC, METRIC_DATA and METRIC_FILTER share a leading word, but lookup is by the whole name,
   * so the shared start links nothing.
   */
  public static final String METRIC = PREFIX + "metric";
  public static final String METRIC_DATA = PREFIX + "metricData";
  public static final String METRIC_FILTER = PREFIX + "metricFilter";
  public static final String MODULUS = PREFIX + "modulus";
  public static final String PARTS = PREFIX + "parts";
  public static final String PRIVILEGE = PREFIX + "privilege";
  public static final String PSA_DISABLED = PREFIX + "psaDisabled";
  public static final String PUBLIC_KEY = PREFIX + "publicKey";
  public static final String REDIRECT = PREFIX + "redirect";
  public static final String ROOT_ITEMS = PREFIX + "rootItems";
  public static final String RSS_RESPONSE_STRING = PREFIX + "rssResponseString";
  public static final String SEARCH_DATASOURCES = PREFIX + "searchDatasources";
  public static final String SEARCH_INDEXINGSTATUS = PREFIX + "searchIndexingstatus";
  public static final String SECURITY_CONFIG = PREFIX + "securityConfig";
  public static final String SECURITY_ROLES = PREFIX + "securityRoles";
  public static final String SECURITY_USERS = PREFIX + "securityUsers";
  public static final String SERVER_DIR = PREFIX + "serverDir";
  public static final String SERVICE = PREFIX + "service";
  public static final String SERVICESDIRECTORY_CONFIG = PREFIX + "servicesdirectoryConfig";
  public static final String SERVICE_ITEM_INFO = PREFIX + "serviceItemInfo";
  public static final String SERVICE_NAME = PREFIX + "serviceName";
  public static final String SERVICE_STAT_SUMMARY = PREFIX + "serviceStatSummary";
  public static final String SERVICE_TYPE = PREFIX + "serviceType";
  public static final String SERVICE_TYPE_INFO = PREFIX + "serviceTypeInfo";
  public static final String STATUS = PREFIX + "status";
  public static final String STAT_CONFIG = PREFIX + "statConfig";
  public static final String SUMMARY_REPORT_PARAMETERS = PREFIX + "summaryReportParameters";
  public static final String SYSTEM_PROPERTIES = PREFIX + "systemProperties";
  public static final String TEST_CONNECTION = PREFIX + "testConnection";
  public static final String TOKEN = PREFIX + "token";
  public static final String TOKEN_CONFIG = PREFIX + "tokenConfig";
  public static final String TOTAL_REF_COUNT = PREFIX + "totalRefCount";
  public static final String TOTAL_ROLES = PREFIX + "totalRoles";
  public static final String TOTAL_USERS = PREFIX + "totalUsers";
  public static final String UPLOADED_ITEM = PREFIX + "uploadedItem";
  public static final String UPLOADS_DIRECTORY = PREFIX + "uploadsDirectory";
  public static final String USERNAME = PREFIX + "username";
  public static final String WEB_ADAPTOR = PREFIX + "webAdaptor";
  public static final String WEB_ADAPTOR_CONFIG = PREFIX + "webAdaptorConfig";
  /**
   * Every key here is a compile-time constant, so the Java compiler copies its text into each
   * class that uses it. A changed suffix reaches only classes compiled after the change.
   */
  public static final String XML_RESPONSE_STRING = PREFIX + "xmlResponseString";
}
