/*
 * Holds a fixed set of string constants, grouped by comment into areas such as sites, system,
 * services, data spaces, security, handlers and clusters. No method reads or builds anything here;
 * other code refers to the constants by name. Several constants share one value, so a string
 * compared against them cannot tell which of those names was meant.
 */
package com.esri.arcgis.discovery.admin.rest;

public class AdminRestResources {

  /**
   * Every field is a compile-time constant, so its value is copied into each class that reads it;
   * a changed value only takes effect there after that class is compiled again.
   */
  public static final String RESOURCES = "resources";
  
  //sites
  public static final String MACHINES = "machines";
  public static final String CLUSTERS = "clusters";
  
  //system
  public static final String SYSTEM = "system";
  public static final String LOCAL = "local";
  
  //services
  public static final String SERVICES = "services";
  public static final String SERVICE_TYPES = "types";
  public static final String STATISTICS = "statistics";
  public static final String USAGEREPORTS = "usagereports";
  
  //dataspaces
  public static final String DIRECTORIES = "directories";
  public static final String DATA = "data";
  /**
   * Shares the value config with SECURITY_CONFIG, WEB_ADAPTOR_CONFIG and CLUSTER_CONFIG; those
   * names differ only in the group they sit under.
   */
  public static final String DATASPACE_CONFIG = "config";
  public static final String DATABASES = "databases";
  /**
   * Same value as HANDLERS_REST_CACHE, declared further down in the handlers group.
   */
  public static final String CACHE = "cache";
  public static final String EVENTS = "events";
  public static final String CONFIGSTORE = "configstore";
  public static final String DATABASE = "database";
  public static final String DIRECTORY = "directory";
  public static final String ITEMS = "items";
  /**
   * ITEMS and ITEM differ only by the trailing s, so matching against them must compare whole
   * values, not test a prefix.
   */
  public static final String ITEM = "item";
  public static final String GEODATABASES = "geodatabases";
  public static final String STATUS = "status";
  public static final String UPLOADS = "uploads";
  public static final String PERMISSIONS = "permissions";
  
  //security
  public static final String SECURITY = "security";
  public static final String SECURITY_USERS = "users";
  public static final String SECURITY_ROLES = "roles";
  public static final String SECURITY_CONFIG = "config";
  
  //webadaptors
  public static final String WEB_ADAPTORS = "webadaptors";

  //licenses
  public static final String LICENSES = "licenses";

  //KMZs
  public static final String KMZS = "";
  
  //KML
  public static final String KML = "";

  //log
  public static final String LOG = "logs";
  
  //extensions
  public static final String EXTENSIONS = "extensions";
  
  //properties
  public static final String SYSTEM_PROPERTIES = "properties";
  
  //Special roles
  public static final String SPECIAL_ROLES = "specialRoles";

  //info
  public static final String INFO = "info";
  
  //indexing status
  public static final String INDEXING_STATUS = "indexingStatus";

  //scheduler
  public static final String TASKS = "tasks";

  //item parts
  public static final String ITEM_PARTS = "parts";
  
  //async jobs
  public static final String ASYNC_JOBS = "jobs";
  
  //handlers
  public static final String HANDLERS = "handlers";
  
  //rest handlers
  public static final String HANDLERS_REST = "rest";
  
    //cacheManager
  public static final String HANDLERS_REST_CACHE = "cache";
  
    //services directory
  public static final String HANDLERS_REST_SERVICESDIR = "servicesdirectory";
  
  //token expiration config
  public static final String TOKEN_CONFIG = "tokens";
  
  //pending jobs report
  public static final String ASYNC_JOB_REPORT = "report";
  
  //ssl certificates
  public static final String SSL_CERTIFICATES = "sslcertificates";
  
  //public key
  public static final String PUBLIC_KEY = "publicKey";
  
  //psa
  public static final String PSA = "";
  
  //services report
  public static final String SERVICES_REPORT = "report";
  
  //web adaptor config
  public static final String WEB_ADAPTOR_CONFIG = "config";
  

  //data store item machines
  public static final String DATA_STORE_ITEM_MACHINES = "machines";

  //platform services
  public static final String PLATFORM_SERVICES = "platformservices";


  // cluster resources
  public static final String CLUSTER_CONFIG = "config"; 
  public static final String DEPLOYMENT = "deployment";
  /**
   * Besides config and cache, two more value pairs exist: ASYNC_JOB_REPORT with SERVICES_REPORT
   * share report, and MACHINES with DATA_STORE_ITEM_MACHINES share machines.
   */
  public static final String CLUSTER_CONFIG_UPDATE = "update";
  
}
