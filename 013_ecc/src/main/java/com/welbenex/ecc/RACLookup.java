package com.welbenex.ecc;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.stats.CacheStats;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.InvalidSearchControlsException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

/**
 * RACLookup manages LDAP/Active Directory-based authentication and authorization for mainframe-style resources
 * including datasets, job classes, output classes, transactions, and programs. This is a singleton
 * class that provides thread-safe authentication, role-based authorization, and
 * caching capabilities.
 * 
 * <p>The class caches discovered resources and implements
 * multi-level caching (global and local) with configurable expiration policies.</p>
 * 
 * <p>Key features include:</p>
 * <ul>
 * <li>LDAP/Active Directory authentication and authorization</li>
 * <li>Role-based access control with nested group support</li>
 * <li>Multi-level caching with configurable expiration</li>
 * <li>Thread-safe singleton pattern</li>
 * <li>Support for various mainframe resource types</li>
 * <li>JMX management integration</li>
 * <li>Dual-mode dataset permission resolution (multi-search and sequential)</li>
 * </ul>
 * <p>The class uses Caffeine for caching.</p>
 */
public class RACLookup {

	/**
	 * Singleton instance of the RACLookup class. Volatile ensures proper initialization
	 * in a multi-threaded environment.
	 */
	private volatile static RACLookup instance = null;
	
	/**
	 * Logger instance for this class. Used for debugging, error reporting, and operational monitoring.
	 */
	private final static Logger LOGGER = Logger.getLogger(RACLookup.class.getName());
		
	/**
	 * Thread-local storage for LDAP directory context. Each thread maintains its own
	 * connection to avoid synchronization overhead and connection conflicts.
	 */
	private final static ThreadLocal<DirContext> contextThreadLocal = new ThreadLocal<>();
	
	/**
	 * Per-thread suspension of roleSearchAsUser for role lookups made without the user's password.
	 */
	private final static ThreadLocal<Boolean> roleSearchAsUserSuspended = ThreadLocal.withInitial(() -> Boolean.FALSE);
	
	/**
	 * Cache for authenticated users that expires after write with a 1-minute timeout.
	 * This cache holds recently authenticated users to avoid repeated LDAP lookups.
	 */
	private final Cache<String, AuthenticatedUser> cachedUsers;
	
	/**
	 * Cache for authorized resources that expires after write with a 1-minute timeout.
	 * This cache holds recently authorized resources to improve performance.
	 */
	private final Cache<String, AuthorizedResource> cachedResources;
	
	/**
	 * Global cache for authenticated users with configurable size and expiration.
	 */
	private Cache<String, AuthenticatedUser> globalCachedUsers;
	
	/**
	 * Global cache for authorized resources with configurable size and expiration.
	 */
	private Cache<String, AuthorizedResource> globalCachedResources;
	
	/**
	 * Permanent storage for resource-group resources that never expire.
	 * Uses ConcurrentHashMap for thread-safe operations without synchronization overhead.
	 */
	private final ConcurrentHashMap<String, AuthorizedResource> permanentResources;
	
	/**
	 * Single-threaded scheduled executor for cache statistics logging.
	 * Runs every 30 minutes to log cache performance metrics when debug is enabled.
	 */
	private final ScheduledExecutorService cacheCleaner;
	
	/**
	 * LDAP authentication mechanism type (e.g., "simple", "DIGEST-MD5", "GSSAPI").
	 * Determines how credentials are transmitted to the LDAP server.
	 */
	private String authentication				= null;
	
	/**
	 * Distinguished name (DN) for LDAP connection authentication.
	 * The user account used to bind to the LDAP directory.
	 */
	private String connectionName				= null;
	
	/**
	 * Password for LDAP connection authentication.
	 * The credential used with connectionName to authenticate to the LDAP server.
	 */
	private String connectionPassword			= null;
	
	/**
	 * Primary LDAP server URL for connections.
	 * Format: ldap://hostname:port or ldaps://hostname:port for SSL connections.
	 */
	private String connectionURL				= null;
	
	/**
	 * Java class name for the JNDI context factory.
	 * Default is "com.sun.jndi.ldap.LdapCtxFactory" for standard LDAP access.
	 */
	private String contextFactory				= "com.sun.jndi.ldap.LdapCtxFactory";
	
	/**
	 * Security protocol for LDAP connections (e.g., "ssl", "tls").
	 * Specifies the secure transport protocol used for LDAP communications.
	 */
	private String protocol						= null;

	// USERS
	/**
	 * Base DN for user searches in the LDAP directory.
	 * Defines the starting point for user lookup operations.
	 */
	private String userBase						= "";
	
	/**
	 * LDAP search filter format for finding users.
	 * Uses MessageFormat placeholders for dynamic substitution.
	 */
	private String userSearch					= null;
	
	/**
	 * MessageFormat instance for the user search filter.
	 * Pre-compiled for performance optimization of repeated user searches.
	 */
	private MessageFormat userSearchFormat		= null;
	
	/**
	 * Flag indicating whether to perform user searches as authenticated users.
	 * When true, searches are performed using the authenticated user's credentials.
	 */
	private boolean userSearchAsUser			= false;
	
	/**
	 * Flag indicating whether user searches should include subtrees.
	 * When true, searches extend to subordinate entries under userBase.
	 */
	private boolean userSubtree					= false;
	
	/**
	 * LDAP attribute name containing the user's password.
	 * When set, credentials are compared with this attribute instead of binding as the user.
	 */
	private String userPassword					= null;
	
	/**
	 * LDAP attribute name containing role information for users.
	 * Used to extract user-specific role assignments.
	 */
	private String userRoleAttribute			= null;

	/**
	 * Array of user DN patterns parsed from userPattern configuration.
	 * Supports multiple DN patterns for flexible user identification.
	 */
	private String[] userPatternArray			= null;
	
	/**
	 * Single user DN pattern with placeholders for username substitution.
	 * Example: "uid={0},ou=People,dc=example,dc=com"
	 */
	private String userPattern					= null;
	
	/**
	 * Array of MessageFormat instances for user DN patterns.
	 * Pre-compiled formats for performance optimization.
	 */
	private MessageFormat[] userPatternFormatArray	= null;

	// OPID 
	/**
	 * LDAP attribute name for operator IDs (OPID).
	 * Used to retrieve alternate user identifiers from directory entries.
	 */
	private String opidAttribute				= "o";
	

	// RESOURCES
	/**
	 * Name of the DN attribute that holds the resource name in resource group members.
	 */
	private String resourceName					= "";
	
	/**
	 * Base DN for resource searches in the LDAP directory.
	 * Defines the starting point for resource lookup operations.
	 */
	private String resourceBase					= "";
	
	/**
	 * MessageFormat instance for the resource base DN.
	 * Pre-compiled for performance optimization of resource searches.
	 */
	private MessageFormat resourceBaseFormat	= null;
	
	/**
	 * LDAP attribute name containing resource member information.
	 * Used to determine which users/groups have access to resources.
	 */
	private String resourceMemberAttribute		= null;
	
	/**
	 * LDAP attribute name containing resource access rules.
	 * Contains rules defining permissions for members of the resource.
	 */
	private String resourceRuleAttribute		= null;
	
	/**
	 * Flag indicating whether to perform resource searches as authenticated users.
	 * When true, resource searches are performed using the authenticated user's credentials.
	 */
	private boolean resourceSearchAsUser		= false;
	
	/**
	 * Array of supported resource types.
	 * Defines the categories of mainframe resources that can be accessed and authorized.
	 */
	private String[] resourceTypes				= new String[] {"datasets", "jobclasses", "outputclasses", "transactions", "programs"};

	// RESOURCE GROUPS
	/**
	 * Base DN for resource group searches in the LDAP directory.
	 * Defines the starting point for group-based resource lookups.
	 */
	private String resourceGroupBase			= "";
	
	/**
	 * MessageFormat instance for the resource group base DN.
	 * Pre-compiled for performance optimization of group searches.
	 */
	private MessageFormat resourceGroupBaseFormat	= null;
	
	/**
	 * LDAP attribute name for resource group names.
	 * Identifies the name attribute used in resource group objects.
	 */
	private String resourceGroupName			= null;
	
	/**
	 * LDAP attribute name containing resource group member information.
	 * Used to determine group membership for resource access control.
	 */
	private String resourceGroupMemberAttribute	= null;
	
	/**
	 * LDAP attribute name containing access rules for resource groups.
	 * Contains rules defining permissions for members of resource groups.
	 */
	private String resourceGroupRuleAttribute	= null;

	// ROLES
	/**
	 * Base DN for role searches in the LDAP directory.
	 * Defines the starting point for role lookup operations.
	 */
	private String roleBase						= "";
	
	/**
	 * MessageFormat instance for the role base DN.
	 * Pre-compiled for performance optimization of role searches.
	 */
	private MessageFormat roleBaseFormat		= null;
	
	/**
	 * MessageFormat instance for role search filters.
	 * Pre-compiled for performance optimization of repeated role searches.
	 */
	private MessageFormat roleFormat			= null;
	
	/**
	 * LDAP attribute name for retrieving role names.
	 * Used to extract role identifiers from directory entries.
	 */
	private String userRoleName					= null;
	
	/**
	 * LDAP attribute name for retrieving role information.
	 * Used in role search result processing to identify role entries.
	 */
	private String roleName						= null;
	
	/**
	 * LDAP search filter format for finding roles.
	 * Uses MessageFormat placeholders for dynamic role lookup operations.
	 */
	private String roleSearch					= null;
	
	/**
	 * Flag indicating whether role searches should include subtrees.
	 * When true, role searches extend to subordinate entries under roleBase.
	 */
	private boolean roleSubtree					= false;
	
	/**
	 * Flag indicating whether nested group membership is supported.
	 * When true, group memberships are resolved level by level.
	 */
	private boolean roleNested					= false;
	
	/**
	 * Flag indicating whether to perform role searches as authenticated users.
	 * When true, role searches are performed using the authenticated user's credentials.
	 */
	private boolean roleSearchAsUser			= false;
	
	/**
	 * Alternate LDAP server URL for failover connections.
	 * Used when the primary server (connectionURL) is unavailable.
	 */
	private String alternateURL					= null;
	
	/**
	 * Current connection attempt counter for failover logic.
	 * Tracks which connection URL is being attempted: 0=primary, greater than 0=alternate.
	 */
	private int connectionAttempt				= 0;
	
	/**
	 * Default or common role name assigned to all authenticated users.
	 * This role is automatically granted to all users regardless of group memberships.
	 */
	private String commonRole					= null;


	/**
	 * Connection timeout in milliseconds for LDAP operations.
	 * Maximum time to wait when establishing LDAP connections.
	 */
    private String connectionTimeout            = "5000";
	
	/**
	 * Maximum number of entries to return from LDAP searches.
	 * Prevents excessive memory usage and network overhead from large result sets.
	 */
	private long sizeLimit						= 0;    //0 means no limit
	
	/**
	 * Maximum time in milliseconds for LDAP search operations.
	 * Prevents long-running searches from blocking application performance.
	 */
	private int timeLimit						= 0;     // 0 means no time limit
	
	/**
	 * Debug flag for enabling detailed logging.
	 */
	private boolean debug   					= false;
	
	/**
	 * Enable multi-search optimization for dataset authorization.
	 * Uses LDAP queries with an OR-filter for all pattern variations
	 * instead of one lookup per pattern.
	 */
	private boolean datasetMultiSearchEnabled	= false;
	
	/**
	 * Enable prefix-based pattern generation for RACF-style masking.
	 * When enabled (default), generates patterns for PROD* style RACF rules.
	 * When disabled, only exact patterns and wildcards are generated.
	 */
	private boolean datasetPrefixPatternsEnabled = true;
	
	/**
	 * Maximum number of patterns to include in a single multi-search query.
	 * Large datasets with many qualifiers could generate many patterns.
	 * If pattern count exceeds this limit, searches are split into batches.
	 * Default is 100 patterns.
	 */
	private int datasetMaxPatterns 	= 100;
	
	/**
	 * Enable accumulation of permissions from all matching patterns.
	 * When true (default), collects permissions from dataset-specific, partial, and cn=* rules.
	 *          User gets the highest granted permission.
	 * When false (first-match-wins mode).
	 *          First matching rule wins, stops searching.
	 */
	private boolean datasetAccumulatePermissions = true;
	
	/**
	 * LDAP objectClass attribute for dataset permission entries in multi-search queries.
	 * Default is "group".
	 */
	private String datasetLdapObjectClass = "group";
	
	/**
	 * Enable RAC sidefile pattern matching shortcuts.
	 * When enabled, sidefile is read on first use and cached in memory for fast pattern matching.
	 * When disabled, sidefile feature is completely bypassed.
	 * Default is false (disabled).
	 */
	private boolean racSidefileEnabled = false;
	
	/**
	 * Path to the RAC sidefile containing RACF patterns and LDAP container rules.
	 * The sidefile is parsed on first use and patterns are cached in memory.
	 * Only used when racSidefileEnabled=true.
	 */
	private String racSidefilePath = null;
	
	/**
	 * Use regex for sidefile pattern matching.
	 * When true: regex matching
	 * When false: custom wildcard matching
	 * Default is false.
	 */
	private boolean racSidefileUseRegex = false;
	
	/**
	 * Use RACF-compliant pattern sorting for sidefile matching.
	 * When true: Patterns sorted by RACF rules
	 * When false: Patterns sorted by prefix length (legacy behavior)
	 * Default is true (RACF mode).
	 */
	private boolean racSidefileSortRacf = true;
	
	/**
	 * Tracks whether the sidefile has been loaded into memory.
	 * Used to avoid duplicate loading.
	 */
	private volatile boolean racSidefileLoaded = false;
	
	/**
	 * Lock object for thread-safe sidefile loading.
	 * Uses synchronized block with double-checked locking pattern.
	 */
	private final Object racSidefileLoadLock = new Object();
	
	/**
	 * Enable file-based sidefile watcher for automatic reload on changes.
	 * When enabled:
	 * - Polls sidefile.lastModified() to detect changes
	 * - Automatically reloads sidefile if last-modified date is after stored date
	 * - Only functional if sidefile matching is enabled
	 */
	private boolean racSidefileWatcherEnabled = false;
	
	/**
	 * Poll interval in seconds for sidefile watcher.
	 * Only used when racSidefileWatcherEnabled=true.
	 * Default is 60 seconds.
	 */
	private int racSidefileWatcherPollInterval = 60;
	
	/**
	 * Last modified timestamp (milliseconds) of the sidefile.
	 * Used by watcher to detect file changes.
	 * Updated on load and reload.
	 */
	private volatile long racSidefileLastModified = 0L;
	
	/**
	 * Cache time in minutes for global cache entries.
	 * Default is 480 minutes (8 hours).
	 */
	private volatile int cacheTime = 480;
	
	/**
	 * Cache time in minutes for local cache entries.
	 * Default is 1 minute.
	 */
	private int localCacheTime = 1;

	/**
	 * Maximum number of entries in the global cache.
	 * Default is 5000 entries.
	 */
	private volatile int cacheSize = 5000;

	/**
	 * Wildcard character used in LDAP searches and pattern matching.
	 * Default is "*".
	 */
	private String wildcard = "*";
	
	/**
	 * Maximum number of members fetched per range query when retrieving group membership
	 * using range attribute queries.
	 */
	private static final int groupMembersRangeSize = 1000;
    private static final Pattern commaSplitPtr = Pattern.compile(",");
    private static final Pattern equalSignSplitPtr = Pattern.compile("=");

	/**
	 * Special marker resource indicating that a resource was not found in the directory.
	 * Used in caching to avoid repeated lookups for non-existent resources.
	 */
	private final static AuthorizedResource NOT_FOUND_RESOURCE = new AuthorizedResource(0, null, null, null, null, null, null, null, null);

    /**
     * Indicates whether a user eviction operation is currently in progress.
     * When true, all cache operations are bypassed to prevent race conditions
     * and ensure fresh data is retrieved directly from LDAP.
     */
    private AtomicBoolean isEvicting = new AtomicBoolean(false);
    
    /**
     * Flag indicating that cached resource groups may be stale and need refreshing.
     * Set to true when resource group membership changes may have occurred.
     */
    private AtomicBoolean resourceGroupsStale = new AtomicBoolean(false);
    
    /**
     * List of JMX ObjectNames for registered cache management beans.
     * Tracks MBeans registered during initialization for proper cleanup.
     */
    private final List<ObjectName> registeredMBeans = new CopyOnWriteArrayList<>();

    /**
     * Key fields of this class instance
     *    wildcard              String
     *    authentication        String
     *    connectionName        String
     *    connectionPassword    String
     *    connectionURL         String
     *    contextFactory        String
     *    protocol              String
     * 
     *    userBase              String
     *    userSearch            String
     *    userSearchAsUser      boolean
     *    userSubtree           boolean
     *    userPassword          String
     *    userRoleAttribute     String
     *    userPattern           String
     * 
     *    roleBase              String
     *    userRoleName          String
     *    roleName              String
     *    roleSearch            String
     *    roleSubtree           boolean
     *    roleNested            boolean
     *    roleSearchAsUser      boolean
     * 
     *    resourceBase          String
     *    resourceMemberAttribute    String
     *    resourceRuleAttribute String
     *    resourceSearchAsUser  boolean
     * 
     *    resourceGroupBase            String
     *    resourceGroupName            String
     *    resourceGroupMemberAttribute String
     *    resourceGroupRuleAttribute   String
     * 
     *    cacheTime             int
     *    cacheSize             int
     *    debug                 boolean
     *    alternateURL          String
     * 
     *    commonRole            String
 
     *    timeLimit             int
     *    sizeLimit             long
     */



	private RACLookup() {
        /**
         * Permanent storage for resource-group resources
         */
        permanentResources = new ConcurrentHashMap<>(); // Thread-safe storage for permanent items
        
        globalCachedUsers = Caffeine.newBuilder()
            .maximumSize(cacheSize)       
            .expireAfterWrite(cacheTime, TimeUnit.MINUTES)
            .recordStats()
            .build();
        
        /**
         * Local cached user in progress
         */
        cachedUsers = Caffeine.newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .recordStats()
            .build();
        
        globalCachedResources = Caffeine.newBuilder()
            .maximumSize(cacheSize) // Configurable maximum
            .expireAfterWrite(cacheTime, TimeUnit.MINUTES)
            .evictionListener((key, value, cause) -> {
                AuthorizedResource resource = (AuthorizedResource) value;
                if (resource != null && resource.isPermanent()) {
                    if (debug) {
                        LOGGER.log(Level.FINEST, "HCI835D Permanent resource '" + key + "' moved to permanent storage on " + cause);
                    }
                    permanentResources.put((String) key, resource);
                }
            })
            .recordStats()
            .build();
        cachedResources = Caffeine.newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .recordStats()
            .build();
        
        /**
         * Background cache statistics logger
         */
        cacheCleaner = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "RACLookup-CacheStatsLogger");
            t.setDaemon(true);
            return t;
        });
        
        // Start background cache stats logging every 30 minutes
        cacheCleaner.scheduleAtFixedRate(this::logCacheStats, 30, 30, TimeUnit.MINUTES);
        
        // Register JMX MBeans for cache monitoring
        registerCacheMBeans();
        
	}

	public static RACLookup getInstance() {
		if (instance == null) {
			synchronized (RACLookup.class) {
				if (instance == null) {
					instance = new RACLookup();
				}
			}
		}
		return instance;
	}

	public String getWildcard() {
		return wildcard;
	}

	public void setWildcard(String wildcard) {
		this.wildcard = wildcard;
	}

	public String getAuthentication() {
		return authentication;
	}

	public void setAuthentication(String authentication) {
		this.authentication = authentication;
	}

	public String getConnectionName() {
		return connectionName;
	}

	public void setConnectionName(String connectionName) {
		this.connectionName = connectionName;
	}

	public String getConnectionPassword() {
		return connectionPassword;
	}

	public void setConnectionPassword(String connectionPassword) {
		this.connectionPassword = connectionPassword;
	}

	public String getConnectionURL() {
		return connectionURL;
	}

	public void setConnectionURL(String connectionURL) {
		this.connectionURL = connectionURL;
	}

	public String getContextFactory() {
		return contextFactory;
	}

	public void setContextFactory(String contextFactory) {
		this.contextFactory = contextFactory;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getUserBase() {
		return userBase;
	}

	public void setUserBase(String userBase) {
		this.userBase = userBase;
	}

	public String getUserSearch() {
		return userSearch;
	}

	public void setUserSearch(String userSearch) {
		this.userSearch = userSearch;
		if ( userSearch == null )
			userSearchFormat = null;
		else
			userSearchFormat = new MessageFormat(userSearch);
	}

	public boolean isUserSearchAsUser() {
		return userSearchAsUser;
	}

	public void setUserSearchAsUser(boolean userSearchAsUser) {
		this.userSearchAsUser = userSearchAsUser;
	}

	public boolean isUserSubtree() {
		return userSubtree;
	}

	public void setUserSubtree(boolean userSubtree) {
		this.userSubtree = userSubtree;
	}

	public String getUserRoleName() {
		return userRoleName;
	}

	public void setUserRoleName(String userRoleName) {
		this.userRoleName = userRoleName;
	}

	// RESOURCES
	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getResourceBase() {
		return resourceBase;
	}

	public void setResourceBase(String resourceBase) {
		this.resourceBase = resourceBase;
		if ( resourceBase == null )
			resourceBaseFormat = null;
		else
			resourceBaseFormat = new MessageFormat(resourceBase);
	}

	public String getResourceMemberAttribute() {
		return resourceMemberAttribute;
	}

	public void setResourceMemberAttribute(String resourceMemberAttribute) {
		this.resourceMemberAttribute = resourceMemberAttribute;
	}

	public String getResourceRuleAttribute() {
		return resourceRuleAttribute;
	}

	public void setResourceRuleAttribute(String resourceRuleAttribute) {
		this.resourceRuleAttribute = resourceRuleAttribute;
	}

	public boolean isResourceSearchAsUser() {
		return resourceSearchAsUser;
	}

	public void setResourceSearchAsUser(boolean resourceSearchAsUser) {
		this.resourceSearchAsUser = resourceSearchAsUser;
	}

	public String[] getResourceTypes() {
		return resourceTypes;
	}

	public void setResourceTypes(String[] resourceTypes) {
		this.resourceTypes = resourceTypes;
	}

	// RESOURCE GROUPS
	public String getResourceGroupBase() {
		return resourceGroupBase;
	}

	public void setResourceGroupBase(String resourceGroupBase) {
		this.resourceGroupBase = resourceGroupBase;
		if ( resourceGroupBase == null )
			resourceGroupBaseFormat = null;
		else
			resourceGroupBaseFormat = new MessageFormat(resourceGroupBase);
	}

	public String getResourceGroupName() {
		return resourceGroupName;
	}

	public void setResourceGroupName(String resourceGroupName) {
		this.resourceGroupName = resourceGroupName;
	}

	public String getResourceGroupMemberAttribute() {
		return resourceGroupMemberAttribute;
	}

	public void setResourceGroupMemberAttribute( String resourceGroupMemberAttribute) {
		this.resourceGroupMemberAttribute = resourceGroupMemberAttribute;
	}

	public String getResourceGroupRuleAttribute() {
		return resourceGroupRuleAttribute;
	}

	public void setResourceGroupRuleAttribute(String resourceGroupRuleAttribute) {
		this.resourceGroupRuleAttribute = resourceGroupRuleAttribute;
	}

	// ROLES
	public String getRoleBase() {
		return roleBase;
	}

	public void setRoleBase(String roleBase) {
		this.roleBase = roleBase;
		if ( roleBase == null )
			roleBaseFormat = null;
		else
			roleBaseFormat = new MessageFormat(roleBase);
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getRoleSearch() {
		return roleSearch;
	}

	public void setRoleSearch(String roleSearch) {
		this.roleSearch = roleSearch;
		if ( roleSearch == null )
			roleFormat = null;
		else
			roleFormat = new MessageFormat(roleSearch);
	}

	public boolean isRoleSearchAsUser() {
		return roleSearchAsUser;
	}

	public void setRoleSearchAsUser(boolean roleSearchAsUser) {
		this.roleSearchAsUser = roleSearchAsUser;
	}

	public boolean isRoleSubtree() {
		return roleSubtree;
	}

	public void setRoleSubtree(boolean roleSubtree) {
		this.roleSubtree = roleSubtree;
	}

	public boolean isRoleNested() {
		return roleNested;
	}

	public void setRoleNested(boolean roleNested) {
		this.roleNested = roleNested;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public String getUserRoleAttribute() {
		return userRoleAttribute;
	}

	public void setUserRoleAttribute(String userRoleAttribute) {
		this.userRoleAttribute = userRoleAttribute;
	}

	public String getUserPattern() {
		return userPattern;
	}

	public void setUserPattern(String userPattern) {
		this.userPattern = userPattern;
		if ( userPattern == null ){
			userPatternArray = null;
		}else{
			userPatternArray = parseUserPatternString(userPattern);
			userPatternFormatArray = new MessageFormat[userPatternArray.length];
			for(int i=0;i<userPatternArray.length;i++)
				userPatternFormatArray[i] = new MessageFormat(userPatternArray[i]);
		}
	}

	
	// OPID 
	public void setOpidAttribute(String inOpidAttribute) {
		opidAttribute = inOpidAttribute;
	}
	public String getOpidAttribute() {
		return opidAttribute;
	}
	
	public String getAlternateURL() {
		return alternateURL;
	}

	public void setAlternateURL(String alternateURL) {
		this.alternateURL = alternateURL;
	}

	public String getCommonRole() {
		return commonRole;
	}

	public void setCommonRole(String commonRole) {
		this.commonRole = commonRole;
	}

    public String getConnectionTimeout() {
        return connectionTimeout;
    }
    public void setConnectionTimeout(String connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

	public long getSizeLimit() {
		return sizeLimit;
	}

	/**
	 * Defaults to 0, which is no limit
	 * 
	 * @param sizeLimit
	 */
	public void setSizeLimit(long sizeLimit) {
		this.sizeLimit = sizeLimit;
	}

	public int getTimeLimit() {
		return timeLimit;
	}

	public void setTimeLimit(int timeLimit) {
		this.timeLimit = timeLimit;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
    /**
     * Gets the current cache time in minutes.
     * @return the cache time in minutes
     */
    public int getCacheTime() {
        return cacheTime;
    }

    /**
     * Sets the cache time in minutes and rebuilds the global cache.
     * Delegates to setCacheTimeWithCleanup() which handles parameter validation,
     * state transition detection, and cache cleanup automatically.
     * 
     * @param cacheTimeMinutes the cache time in minutes to set
     * @throws IllegalArgumentException if cacheTimeMinutes is negative
     */
    public synchronized void setCacheTime(int cacheTimeMinutes) {
        setCacheTimeWithCleanup(cacheTimeMinutes);
    }
    
    /**
     * Gets the current cache size.
     * @return the cache size in number of entries
     */
    public int getCacheSize() {
        return cacheSize;
    }
    
    /**
     * Sets the cache size and rebuilds the global cache.
     * Delegates to setCacheSizeWithCleanup() which handles parameter validation,
     * state transition detection, and cache cleanup automatically.
     * 
     * @param cacheSize the cache size in number of entries (0 disables caching)
     * @throws IllegalArgumentException if cacheSize is negative
     */
    public synchronized void setCacheSize(int cacheSize) {
        setCacheSizeWithCleanup(cacheSize);
    }
    
    /**
     * Enables caching with the specified size and time. Cache rebuilding, parameter 
     * updates, and cache cleanup are all handled 
     * atomically within this operation to prevent timing issues.
     * 
     * <p>This method:
     * <ul>
     * <li>Updates both cacheSize and cacheTime fields atomically</li>
     * <li>Rebuilds cache infrastructure when parameters change and caching was already enabled</li>
     * <li>Clears cache when transitioning from disabled to enabled state</li>
     * <li>Preserves existing cache behavior when re-enabling with identical parameters</li>
     * </ul>
     * 
     * @param cacheSize the cache size to set (must be positive to enable caching)
     * @param cacheTimeMinutes the cache time in minutes to set (must be positive to enable caching)
     * @throws IllegalArgumentException if cacheSize or cacheTimeMinutes is not positive
     */
    public synchronized void enableCaching(int cacheSize, int cacheTimeMinutes) {
        // First, validate the parameters
        if (cacheSize <= 0) {
            throw new IllegalArgumentException("Cache size must be positive, got: " + cacheSize);
        }
        if (cacheTimeMinutes <= 0) {
            throw new IllegalArgumentException("Cache time must be positive, got: " + cacheTimeMinutes);
        }
        
        // Capture current caching state before making changes
        boolean wasCachingEnabled = cachingEnabled();
        
        // Check if parameters actually changed
        boolean parametersChanged = (this.cacheSize != cacheSize) || (this.cacheTime != cacheTimeMinutes);
        
        // Update both fields atomically while holding the lock
        this.cacheSize = cacheSize;
        this.cacheTime = cacheTimeMinutes;
        
        // Handle cache state management based on transitions and parameter changes
        if (!wasCachingEnabled) {
            // Transitioning from disabled to enabled - clear caches for fresh start
            clearGlobalCaches();
            LOGGER.log(Level.INFO, "HCI835I Caching enabled: size=" + this.cacheSize + ", time=" + this.cacheTime + " minutes");
        } else {
            // Already enabled - check if parameters changed
            if (parametersChanged) {
                // Parameters changed - rebuild cache infrastructure
                rebuildGlobalCaches(cacheSize, cacheTimeMinutes);
                LOGGER.log(Level.INFO, "HCI835I Caching parameters updated: size=" + this.cacheSize + ", time=" + this.cacheTime + " minutes");
            } else {
                // Parameters unchanged - preserve cache behavior (idempotent)
                LOGGER.log(Level.INFO, "HCI835I Caching already enabled with same parameters");
            }
        }
    }
    
    /**
     * Disables caching by setting both cacheSize and cacheTime to 0.
     * When transitioning from enabled to disabled, this also clears the global cache.
     */
    public synchronized void disableCaching() {
        boolean wasEnabled = cachingEnabled();
        
        // Update both fields atomically while holding the lock
        this.cacheSize = 0;
        this.cacheTime = 0;
        
        // If caching was previously enabled, clear the global cache
        if (wasEnabled) {
            clearGlobalCaches();
            LOGGER.log(Level.INFO, "HCI835I Caching disabled and global caches cleared");
        } else {
            LOGGER.log(Level.INFO, "HCI835I Caching already disabled");
        }
    }
    
    /**
     * Checks if caching is currently enabled.
     * @return true if caching is enabled (both cacheSize and cacheTime > 0)
     */
    public boolean isCachingEnabled() {
        return cachingEnabled();
    }
    
    /**
     * Gets the current cache status as a string for debugging/monitoring purposes.
     * @return a string describing the current cache configuration
     */
    public String getCachingStatus() {
        synchronized (this) {
            boolean enabled = cachingEnabled();
            long globalUserCount = 0;
            long globalResourceCount = 0;
            long localUserCount = 0;
            long localResourceCount = 0;
            
            if (enabled) {
                globalUserCount = globalCachedUsers.estimatedSize();
                globalResourceCount = globalCachedResources.estimatedSize();
            }
            
            localUserCount = cachedUsers.estimatedSize();
            localResourceCount = cachedResources.estimatedSize();
            
            return String.format("Caching %s | Size: %d, Time: %d min | Global: %d users, %d resources | Local: %d users, %d resources",
                enabled ? "ENABLED" : "DISABLED",
                cacheSize,
                cacheTime,
                globalUserCount,
                globalResourceCount,
                localUserCount,
                localResourceCount);
        }
    }

    /**
     * Sets the cache size with automatic cleanup when caching state changes.
     * If cacheSize becomes 0 (caching disabled), clears the global cache immediately.
     * If cacheSize changes while caching is enabled, rebuilds the global cache with new size.
     * 
     * @param cacheSize the new cache size (0 to disable caching)
     * @throws IllegalArgumentException if cacheSize is negative
     */
    public synchronized void setCacheSizeWithCleanup(int cacheSize) {
        if (cacheSize < 0) {
            throw new IllegalArgumentException("Cache size cannot be negative: " + cacheSize);
        }
        
        boolean wasEnabled = cachingEnabled();
        int oldSize = this.cacheSize;
        this.cacheSize = cacheSize;
        boolean nowEnabled = cachingEnabled();
        
        // Handle state transitions
        if (wasEnabled && !nowEnabled) {
            // Transitioning from enabled to disabled - clear global cache
            clearGlobalCaches();
            LOGGER.log(Level.INFO, "HCI835I Global cache cleared due to caching disable (size=0)");
        } else if (wasEnabled && nowEnabled && oldSize != cacheSize) {
            // Size changed while enabled - rebuild global cache
            rebuildGlobalCaches(cacheSize, cacheTime);
            LOGGER.log(Level.INFO, "HCI835I Cache size updated to " + cacheSize);
        } else if (nowEnabled) {
            LOGGER.log(Level.INFO, "HCI835I Cache size set to " + cacheSize);
        }
    }
    
    /**
     * Sets the cache time with automatic cleanup when caching state changes.
     * If cacheTime becomes 0 (caching disabled), clears the global cache immediately.
     * If cacheTime changes while caching is enabled, rebuilds the global cache with new expiration.
     * 
     * @param cacheTime the new cache time in minutes (0 to disable caching)
     * @throws IllegalArgumentException if cacheTime is negative
     */
    public synchronized void setCacheTimeWithCleanup(int cacheTime) {
        if (cacheTime < 0) {
            throw new IllegalArgumentException("Cache time cannot be negative: " + cacheTime);
        }
        
        boolean wasEnabled = cachingEnabled();
        int oldTime = this.cacheTime;
        this.cacheTime = cacheTime;
        boolean nowEnabled = cachingEnabled();
        
        // Handle state transitions
        if (wasEnabled && !nowEnabled) {
            // Transitioning from enabled to disabled - clear global cache
            clearGlobalCaches();
            LOGGER.log(Level.INFO, "HCI835I Global cache cleared due to caching disable (time=0)");
        } else if (wasEnabled && nowEnabled && oldTime != cacheTime) {
            // Time changed while enabled - rebuild global cache
            rebuildGlobalCaches(cacheSize, cacheTime);
            LOGGER.log(Level.INFO, "HCI835I Cache time updated to " + cacheTime + " minutes");
        } else if (nowEnabled) {
            LOGGER.log(Level.INFO, "HCI835I Cache time set to " + cacheTime + " minutes");
        }
    }
    
    /**
     * Clears all global caches (users and resources) but preserves permanent resources.
     * This is called when caching is disabled to immediately free memory.
     */
    private void clearGlobalCaches() {
        globalCachedUsers.invalidateAll();
        globalCachedResources.invalidateAll();
        // Note: permanentResources are preserved even when global cache is cleared
    }
    
    /**
     * Thread-safe method to rebuild global caches with new configuration while preserving existing data.
     * 
     * @param newCacheSize the new cache size
     * @param newCacheTime the new cache time in minutes
     */
    private synchronized void rebuildGlobalCaches(int newCacheSize, int newCacheTime) {
        long preservedUsers = 0;
        long preservedResources = 0;
        
        if (debug) {
            LOGGER.log(Level.INFO, "HCI835I Rebuilding global caches with size=" + newCacheSize + ", time=" + newCacheTime);
        }
        
        // Preserve existing global cache data for smooth transition
        java.util.Map<String, AuthenticatedUser> existingUsers = globalCachedUsers.asMap();
        java.util.Map<String, AuthorizedResource> existingResources = globalCachedResources.asMap();
        
        // Rebuild global user cache with new configuration
        globalCachedUsers = Caffeine.newBuilder()
            .maximumSize(newCacheSize)
            .expireAfterWrite(newCacheTime, TimeUnit.MINUTES)
            .recordStats()
            .build();
        
        // Rebuild global resource cache with new configuration
        globalCachedResources = Caffeine.newBuilder()
            .maximumSize(newCacheSize)
            .expireAfterWrite(newCacheTime, TimeUnit.MINUTES)
            .evictionListener((key, value, cause) -> {
                AuthorizedResource resource = (AuthorizedResource) value;
                if (resource != null && resource.isPermanent()) {
                    if (debug) {
                        LOGGER.log(Level.FINEST, "HCI835D Permanent resource '" + key + "' moved to permanent storage on " + cause);
                    }
                    permanentResources.put((String) key, resource);
                }
            })
            .recordStats()
            .build();
        
        // Restore previously cached data
        if (!existingUsers.isEmpty()) {
            globalCachedUsers.putAll(existingUsers);
            preservedUsers = existingUsers.size();
        }
        if (!existingResources.isEmpty()) {
            globalCachedResources.putAll(existingResources);
            preservedResources = existingResources.size();
        }
        
        if (debug) {
            LOGGER.log(Level.INFO, "HCI835I Global caches rebuilt - restored " + 
                       preservedUsers + " users, " + preservedResources + " resources");
        }
    }
    
    /**
     * Helper method to check if caching is enabled (both size and time are positive).
     * @return true if caching is enabled
     */
    private synchronized boolean cachingEnabled() {
        return cacheSize > 0 && cacheTime > 0;
    }
    
    /**
     * Logs cache statistics for monitoring and debugging purposes.
     * This method is called periodically by the background scheduler; it only logs when debug logging is enabled.
     */
    private void logCacheStats() {
        try {
            // Log cache statistics only if debug is enabled
            if (debug) {
                CacheStats userStats = globalCachedUsers.stats();
                CacheStats localUserStats = cachedUsers.stats();
                CacheStats resourceStats = globalCachedResources.stats();
                CacheStats localResourceStats = cachedResources.stats();
                
                LOGGER.log(Level.INFO, String.format(
                    "HCI835I Cache Statistics:\n" +
                    "  Global Users    - size: %d, hits: %d, misses: %d, hit rate: %.2f%%, evictions: %d\n" +
                    "  Local Users     - size: %d, hits: %d, misses: %d, hit rate: %.2f%%\n" +
                    "  Global Resources- size: %d, hits: %d, misses: %d, hit rate: %.2f%%, evictions: %d\n" +
                    "  Local Resources - size: %d, hits: %d, misses: %d, hit rate: %.2f%%\n" +
                    "  Permanent Rsrcs - size: %d (never evicted)",
                    globalCachedUsers.estimatedSize(), userStats.hitCount(), userStats.missCount(), 
                    userStats.hitRate() * 100, userStats.evictionCount(),
                    cachedUsers.estimatedSize(), localUserStats.hitCount(), localUserStats.missCount(),
                    localUserStats.hitRate() * 100,
                    globalCachedResources.estimatedSize(), resourceStats.hitCount(), resourceStats.missCount(),
                    resourceStats.hitRate() * 100, resourceStats.evictionCount(),
                    cachedResources.estimatedSize(), localResourceStats.hitCount(), localResourceStats.missCount(),
                    localResourceStats.hitRate() * 100,
                    permanentResources.size()
                ));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "HCI838E Exception logging cache stats: " + e.getMessage());
        }
    }
    
    // ============================================================================
    // Dataset Multi-Search Configuration Methods
    // ============================================================================
    
    /**
     * Gets whether dataset multi-search optimization is enabled.
     * 
     * @return true if multi-search is enabled, false otherwise
     */
	public boolean isDatasetMultiSearchEnabled() {
		return datasetMultiSearchEnabled;
	}
    
    /**
     * Sets whether dataset multi-search optimization is enabled.
     * 
     * <p>When enabled, the system uses LDAP queries with an OR-filter to check
     * all pattern variations at once, reducing LDAP roundtrips.
     * When disabled, uses the sequential cache lookup approach.</p>
     * 
     * @param enabled true to enable multi-search, false to disable
     */
	public void setDatasetMultiSearchEnabled(boolean enabled) {
		this.datasetMultiSearchEnabled = enabled;
		if (debug) {
			LOGGER.log(Level.INFO, "HCI835I Dataset multi-search " + (enabled ? "enabled" : "disabled"));
		}
	}
    
    /**
     * Gets whether dataset prefix pattern generation is enabled.
     * 
     * @return true if prefix patterns are enabled, false otherwise
     */
	public boolean isDatasetPrefixPatternsEnabled() {
		return datasetPrefixPatternsEnabled;
	}
    
    /**
     * Sets whether dataset prefix pattern generation is enabled.
     * 
     * <p>When enabled (default), generates patterns for RACF-style prefix masking.
     * When disabled, only exact and wildcard patterns are generated.</p>
     * 
     * @param enabled true to enable prefix patterns, false to disable
     */
	public void setDatasetPrefixPatternsEnabled(boolean enabled) {
		this.datasetPrefixPatternsEnabled = enabled;
		if (debug) {
			LOGGER.log(Level.INFO, "HCI835I Dataset prefix patterns " + (enabled ? "enabled" : "disabled"));
		}
	}
    
    /**
     * Gets the maximum number of patterns per multi-search query.
     * 
     * @return maximum patterns per query
     */
	public int getDatasetMaxPatterns() {
		return datasetMaxPatterns;
	}
    
    /**
     * Sets the maximum number of patterns per multi-search query.
     * 
     * <p>If a dataset generates more patterns than this limit (due to many qualifiers),
     * the patterns are split into batches and multiple queries are executed.</p>
     * 
     * @param maxPatterns maximum patterns (must be positive)
     * @throws IllegalArgumentException if maxPatterns <= 0
     */
	public void setDatasetMaxPatterns(int maxPatterns) {
		if (maxPatterns <= 0) {
			throw new IllegalArgumentException("Dataset max patterns must be positive, got: " + maxPatterns);
		}
		this.datasetMaxPatterns = maxPatterns;
		if (debug) {
			LOGGER.log(Level.INFO, "HCI835I Dataset max patterns set to " + maxPatterns);
		}
	}
    
    /**
     * Gets whether permission accumulation is enabled for dataset multi-search.
     * 
     * @return true if accumulation is enabled (check all patterns), false for first-match-wins
     */
	public boolean isDatasetAccumulatePermissions() {
		return datasetAccumulatePermissions;
	}
    
    /**
     * Sets whether to accumulate permissions from all matching patterns.
     * 
     * <p><b>When true (default):</b> Accumulation mode</p>
     * <ul>
     *   <li>Checks ALL matching patterns (dataset-specific, partial, cn=*, fallback)</li>
     *   <li>User gets highest granted permission from any pattern</li>
     * </ul>
     * 
     * <p><b>When false:</b> First-match-wins mode</p>
     * <ul>
     *   <li>Checks patterns in order (most specific first)</li>
     *   <li>Stops immediately at first matching pattern</li>
     *   <li>User gets permission from first matching pattern only</li>
     * </ul>
     * 
     * @param accumulate true to accumulate permissions from all patterns (default),
     *                   false for first-match-wins
     */
	public void setDatasetAccumulatePermissions(boolean accumulate) {
		this.datasetAccumulatePermissions = accumulate;
		if (debug) {
			LOGGER.log(Level.INFO, "HCI835I Dataset permission accumulation " + 
				(accumulate ? "enabled (accumulate highest)" : "disabled (first-match-wins)"));
		}
	}
	
    /**
     * Gets the LDAP objectClass used for dataset permission entries in multi-search queries.
     * 
     * @return the objectClass value (default is "group")
     */
	public String getDatasetLdapObjectClass() {
		return datasetLdapObjectClass;
	}
	
    /**
     * Sets the LDAP objectClass used for dataset permission entries in multi-search queries.
     * 
     * @param objectClass LDAP objectClass for dataset permissions (must not be null or empty)
     * @throws IllegalArgumentException if objectClass is null or empty
     */
	public void setDatasetLdapObjectClass(String objectClass) {
		if (objectClass == null || objectClass.trim().isEmpty()) {
			throw new IllegalArgumentException("Dataset LDAP objectClass cannot be null or empty");
		}
		this.datasetLdapObjectClass = objectClass;
		if (debug) {
			LOGGER.log(Level.INFO, "HCI835I Dataset LDAP objectClass set to " + objectClass);
		}
	}
	
    // ============================================================================
    // RAC Sidefile Configuration Methods
    // ============================================================================
    
    /**
     * Gets whether RAC sidefile pattern matching is enabled.
     * 
     * @return true if RAC sidefile shortcuts are enabled, false otherwise
     */
	public boolean isRacSidefileEnabled() {
		return racSidefileEnabled;
	}
    
    /**
     * Sets whether RAC sidefile pattern matching is enabled.
     * 
     * <p>When enabled, the sidefile is loaded into memory on first use for fast pattern matching.
     * When disabled, the sidefile feature is completely bypassed.</p>
     * 
     * @param enabled true to enable sidefile shortcuts, false to disable
     */
	public void setRacSidefileEnabled(boolean enabled) {
		this.racSidefileEnabled = enabled;
		LOGGER.log(Level.INFO, "HCI835I RAC sidefile matching " + (enabled ? "enabled" : "disabled"));
	}
    
    /**
     * Gets the path to the RAC sidefile.
     * 
     * @return the sidefile path, or null if not configured
     */
	public String getRacSidefilePath() {
		return racSidefilePath;
	}
    
    /**
     * Sets the path to the RAC sidefile.
     * 
     * <p>The sidefile is loaded on first use and patterns are cached in memory.</p>
     * 
     * @param path file path to the sidefile (can be null to clear)
     */
	public void setRacSidefilePath(String path) {
		this.racSidefilePath = path;
		// Reset loaded flag when path changes
		racSidefileLoaded = false;
		if (path != null && !path.trim().isEmpty()) {
			LOGGER.log(Level.INFO, "HCI835I RAC sidefile path set to " + path);
		}
	}
    
    /**
     * Gets whether RAC sidefile should use regex for pattern matching.
     * 
     * @return true if using regex, false if using custom wildcard matching
     */
	public boolean isRacSidefileUseRegex() {
		return racSidefileUseRegex;
	}
    
    /**
     * Sets whether RAC sidefile should use regex for pattern matching.
     * 
     * @param useRegex true to use regex, false for custom wildcard matching
     */
	public void setRacSidefileUseRegex(boolean useRegex) {
		this.racSidefileUseRegex = useRegex;
		// Reset loaded flag to trigger reload with new matching mode
		racSidefileLoaded = false;
		LOGGER.log(Level.INFO, "HCI835I RAC sidefile will use " + (useRegex ? "regex" : "custom") + " matcher");
	}
    
    /**
     * Gets whether RAC sidefile uses RACF-compliant pattern sorting.
     * 
     * @return true if using RACF sorting, false if using legacy prefix-length sorting
     */
	public boolean isRacSidefileSortRacf() {
		return racSidefileSortRacf;
	}
    
    /**
     * Sets whether to use RACF-compliant pattern sorting.
     * 
     * <p>When true (RACF mode): Patterns are sorted by RACF rules, character by character.</p>
     * <p>When false (Legacy mode): Patterns sorted by prefix length only</p>
     * 
     * @param sortRacf true to use RACF-compliant sorting, false for prefix-length sorting
     */
	public void setRacSidefileSortRacf(boolean sortRacf) {
		this.racSidefileSortRacf = sortRacf;
		// Update the matcher's static field so it knows which sorting mode to use
		com.welbenex.ecc.SideFilePatternMatcher.setUseRacfSorting(sortRacf);
		LOGGER.log(Level.INFO, "HCI835I RAC sidefile pattern sorting: " + 
			(sortRacf ? "RACF (character-by-character with % > * > **)" : "prefix-length (legacy)"));
	}
    
    /**
     * Gets whether file-based sidefile watcher is enabled.
     * 
     * @return true if watcher is enabled, false otherwise
     */
	public boolean isRacSidefileWatcherEnabled() {
		return racSidefileWatcherEnabled;
	}
    
    /**
     * Sets whether file-based sidefile watcher is enabled.
     * 
     * <p>When enabled, file changes are detected by the last-modified date and
     * the sidefile is reloaded.</p>
     * 
     * <p>Requires sidefile matching to be enabled to function.</p>
     * 
     * @param enabled true to enable watcher, false to disable
     */
	public void setRacSidefileWatcherEnabled(boolean enabled) {
		this.racSidefileWatcherEnabled = enabled;
		LOGGER.log(Level.INFO, "HCI835I RAC sidefile watcher " + (enabled ? "enabled" : "disabled"));
	}
    
    /**
     * Gets the poll interval in seconds for the sidefile watcher.
     * 
     * @return poll interval in seconds
     */
	public int getRacSidefileWatcherPollInterval() {
		return racSidefileWatcherPollInterval;
	}
    
    /**
     * Sets the poll interval in seconds for the sidefile watcher.
     * 
     * <p>Minimum is 10 seconds.</p>
     * 
     * @param seconds poll interval in seconds (minimum 10)
     */
	public void setRacSidefileWatcherPollInterval(int seconds) {
		if (seconds < 10) {
			LOGGER.log(Level.WARNING, "HCI835W RAC sidefile watcher poll interval " + seconds + 
				" is below minimum (10), using 10 seconds");
			seconds = 10;
		}
		this.racSidefileWatcherPollInterval = seconds;
		LOGGER.log(Level.INFO, "HCI835I RAC sidefile watcher poll interval set to " + seconds + " seconds");
	}
    
    /**
     * Gets the last modified timestamp of the sidefile.
     * 
     * @return last modified timestamp in milliseconds, or 0 if never loaded
     */
	public long getRacSidefileLastModified() {
		return racSidefileLastModified;
	}
    
    /**
     * Manually triggers a sidefile reload.
     * 
     * <p>This method clears existing patterns and reloads the sidefile.</p>
     * 
     * @return true if reload succeeded, false if failed
     */
	public boolean reloadSidefile() {
		if (!racSidefileEnabled) {
			LOGGER.log(Level.WARNING, "HCI835W Cannot reload sidefile - sidefile matching is disabled");
			return false;
		}
		
		if (racSidefilePath == null || racSidefilePath.trim().isEmpty()) {
			LOGGER.log(Level.WARNING, "HCI835W Cannot reload sidefile - path not configured");
			return false;
		}
		
		synchronized (racSidefileLoadLock) {
			try {
				LOGGER.log(Level.INFO, "HCI835I Reloading RAC sidefile from " + racSidefilePath);
				
				// Clear existing patterns
				com.welbenex.ecc.SideFilePatternMatcher.clear();
				
				// Set sorting mode before loading
				com.welbenex.ecc.SideFilePatternMatcher.setUseRacfSorting(racSidefileSortRacf);
				
				// Load fresh from file
				com.welbenex.ecc.SideFilePatternMatcher.loadSideFile(
					racSidefilePath, racSidefileUseRegex);
				
				// Update last-modified timestamp
				File sideFile = new File(racSidefilePath);
				if (sideFile.exists()) {
					racSidefileLastModified = sideFile.lastModified();
				}
				
				racSidefileLoaded = true;
				
				// Invalidate resource cache because resource lookups cache negative results
				// If patterns changed, new resources may now match that previously failed
				globalCachedResources.invalidateAll();
				LOGGER.log(Level.INFO, "HCI835I Invalidated resource cache after sidefile reload");
				
				String mode = racSidefileSortRacf ? "RACF" : "prefix-length";
				LOGGER.log(Level.INFO, "HCI835I Successfully reloaded RAC sidefile (" + 
					com.welbenex.ecc.SideFilePatternMatcher.getPatternCount() + 
					" patterns, " + mode + " sorting)");
				return true;
				
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "HCI835E Failed to reload RAC sidefile: " + e.getMessage(), e);
				return false;
			}
		}
	}
    
    /**
     * Checks if the sidefile has been modified and reloads if needed.
     * 
     * <p>Compares the file's last-modified timestamp with
     * the stored timestamp. If newer, reloads the sidefile.</p>
     * 
     * <p>Does nothing if watcher is disabled.</p>
     * 
     * @return true if sidefile was reloaded, false if not changed or reload failed
     */
	public boolean checkAndReloadSidefileIfModified() {
		if (!racSidefileEnabled || !racSidefileWatcherEnabled) {
			return false;
		}
		
		if (racSidefilePath == null || racSidefilePath.trim().isEmpty()) {
			return false;
		}
		
		File sideFile = new File(racSidefilePath);
		if (!sideFile.exists()) {
			if (debug) {
				LOGGER.log(Level.FINEST, "HCI835D Sidefile does not exist: " + racSidefilePath);
			}
			return false;
		}
		
		long currentModified = sideFile.lastModified();
		if (currentModified > racSidefileLastModified) {
			LOGGER.log(Level.INFO, "HCI835I Sidefile change detected, reloading...");
			return reloadSidefile();
		}
		
		return false;
	}
    
    /**
     * Lazy-loads the RAC sidefile into memory if enabled and not already loaded.
     * Thread-safe using synchronized block with double-checked locking.
     * 
     * <p>If sidefile is disabled, this method does nothing.</p>
     * <p>If loading fails, logs severe warning and disables sidefile to allow system to continue.</p>
     */
	private void ensureSidefileLoaded() {
		// Fast path: already checked, no work needed
		if (!racSidefileEnabled || racSidefileLoaded) {
			return;
		}
		
		// Slow path: need to load
		synchronized (racSidefileLoadLock) {
			// Double-check after acquiring lock
			if (racSidefileLoaded) {
				return;
			}
			
			if (racSidefilePath == null || racSidefilePath.trim().isEmpty()) {
				LOGGER.log(Level.WARNING, "HCI835W RAC sidefile enabled but path not configured - sidefile disabled");
				racSidefileEnabled = false;
				return;
			}
			
			try {
				// Set sorting mode before loading
				com.welbenex.ecc.SideFilePatternMatcher.setUseRacfSorting(racSidefileSortRacf);
				
				com.welbenex.ecc.SideFilePatternMatcher.loadSideFile(racSidefilePath, racSidefileUseRegex);
				racSidefileLoaded = true;
				
				// Record last-modified timestamp for watcher
				File sideFile = new File(racSidefilePath);
				if (sideFile.exists()) {
					racSidefileLastModified = sideFile.lastModified();
				}
				
				String sortMode = racSidefileSortRacf ? "RACF" : "prefix-length";
				if (debug) {
					LOGGER.log(Level.INFO, "HCI835I Successfully loaded RAC sidefile from " + 
						racSidefilePath + " (" + 
						com.welbenex.ecc.SideFilePatternMatcher.getPatternCount() + 
						" patterns, " + sortMode + " sorting)");
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "HCI835E Failed to load RAC sidefile from " + 
					racSidefilePath + " - sidefile disabled: " + e.getMessage(), e);
				racSidefileEnabled = false;  // Disable on failure
			}
		}
	}
    
    /**
     * Builds the resource DN from the resourceBase format. Argument 0 is the resource name,
     * argument 1 the resource type, and higher arguments are the components of the user's DN.
     * 
     * <p>If no resourceBase format is configured, returns null when includeRType is true,
     * otherwise the raw resourceBase.</p>
     * 
     * @param context LDAP context used to parse the user's DN
     * @param inAuthUser the user whose DN components are substituted (may be null)
     * @param rType index into resourceTypes
     * @param resourceName the resource name to substitute
     * @param includeRType if true, returns full DN; if false, strips up to and including first comma
     * @return the resource DN, or null if DN cannot be built
     */
    private String buildResourceDN(DirContext context,
                                   AuthenticatedUser inAuthUser,
                                   int rType,
                                   String resourceName, 
                                   boolean includeRType) {
    	// No format configured
    	if (resourceBaseFormat == null) {
    		if (includeRType) {
    			return null;
    		}
    		return resourceBase;
    	}

    	try {
    		String[] objectArray;
    		final String userDN = (inAuthUser != null)?inAuthUser.getDN():null;
    		if (userDN != null) {
    			final Name userDNName = context.getNameParser("").parse(userDN);
    			objectArray = new String[userDNName.size()+2];
    			for (int nameIdx = 0; nameIdx < userDNName.size(); nameIdx++) {
    				objectArray[nameIdx+2] =  userDNName.get(nameIdx);
    			}
    		} else {
    			objectArray = new String[2];
    		}
    		objectArray[0] = resourceName;
    		objectArray[1] = resourceTypes[rType];

    		final String fullDNString = resourceBaseFormat.format(objectArray);

    		if (includeRType) {
    			return fullDNString;
    		}

    		// Strip off the first RDN to get the search base
    		final int firstCommaIdx = fullDNString.indexOf(',');
    		if (firstCommaIdx <= 0) {
    			return fullDNString;
    		}

    		return fullDNString.substring(firstCommaIdx+1);
    	} catch (NamingException nex) {
    		if (debug) {
    			LOGGER.log(Level.WARNING,
    					"HCI835W Failed to build resource DN: " + nex.getMessage());
    		}
    		return null;
    	}			
    }

    
    /**
     * Gets an existing DirContext from the ThreadLocal, or creates a new one if needed.
     * <p>
     * This avoids repeated open()/close() cycles in nested LDAP method calls.
     * The same context is reused across operations on a thread,
     * and closed on errors or by finish().
     * <p>
     * Thread-safe: Uses ThreadLocal to ensure each thread has its own context.
     * 
     * @return DirContext instance for this thread
     * @throws NamingException if unable to create a new context
     */
	private DirContext getOrCreateDirContext() throws NamingException {
		// Try to get existing context from ThreadLocal
		DirContext ctx = contextThreadLocal.get();
		if (ctx == null) {
			// No context exists, create a new one
			ctx = open();
			contextThreadLocal.set(ctx);
		} else {
			// Validate existing context is still usable
			try {
				ctx.getAttributes("", new String[]{"objectClass"});
			} catch (NamingException ne) {
				// Context is stale, create a new one
				LOGGER.log(Level.FINE, "LDAP context stale, recreating: " + ne.getMessage());
				try { ctx.close(); } catch (Exception ignore) {}
				contextThreadLocal.remove();
				ctx = open();
				contextThreadLocal.set(ctx);
			}
		}
		return ctx;
	}
	
	public boolean init() {
		// Context stays in ThreadLocal for reuse - don't close here
		try {
			DirContext ctx = getOrCreateDirContext();
			if (debug) {
				LOGGER.log(Level.FINEST, "HCI835D Test LDAP connection with phony user 'HCIEBP'");
			}
			authenticate(ctx, "HCIEBP", "test LDAP communication");
			return true;
		} catch (NamingException e) {
			LOGGER.log(Level.SEVERE, "HCI838E Failed to initialize LDAP connection: " + e.getMessage());
			return false;
		}
	}
	
	public void finish(){
        // Unregister JMX MBeans before closing
        unregisterCacheMBeans();
        
        // Close any remaining thread-local context
        DirContext ctx = contextThreadLocal.get();
        if (ctx != null) {
            close(ctx);
            contextThreadLocal.remove();
        }
        
        // Clear both global and local caches
        globalCachedUsers.invalidateAll();
        globalCachedResources.invalidateAll();
        cachedUsers.invalidateAll();
        cachedResources.invalidateAll();
        
        // Clear permanent resources
        permanentResources.clear();
        
        // Shutdown the background cache stats logger
        cacheCleaner.shutdownNow();
        // the next getInstance() builds a fresh lookup instead of handing out this finished one
        instance = null;
	}

	private void rememberUser(String username, AuthenticatedUser aUser) {
		String upUserName = username.toUpperCase();
		
		// Caffeine does not accept null values; a failure just drops the local entry
		if (aUser == null) {
			cachedUsers.invalidate(upUserName);
			return;
		}
		
		// Mark the user as used for LRU tracking
		aUser.hasBeenUsed();
		if  (!cachingEnabled()){
            cachedUsers.put(upUserName, aUser);
            return;
        } 
        cachedUsers.put(upUserName, aUser);
       
        // Put the user in the large cache
        globalCachedUsers.put(upUserName, aUser);
    }
    
	/**
	 * Recall user from cache, always returning expired users.
	 * Expired users need group memberships (roles) for efficient re-authentication.
	 * @param username
	 * @return
	 */
	private AuthenticatedUser recallUser(String username, boolean Inauthenticate) {
	    LOGGER.log(Level.FINEST, "Entering recallUser("+username + ",checkExpired)");
	    String upUserName = username.toUpperCase();
	    AuthenticatedUser user = null;
	    if (!cachingEnabled()) {
	        // If caching is disabled check only local cache (smallest, most recent).
	        // Always return the user (even if expired) so we can reuse their group memberships.
	        user = cachedUsers.getIfPresent(upUserName);
	        if (user != null) {
	            user.hasBeenUsed();
	            LOGGER.log(Level.FINEST, "return user from local cache");
	            return user;
	        }
	        LOGGER.log(Level.FINE, "return null - user not found in local cache");
	        return null;
	    }
	    // With caching enabled, check local cache first (most recent),
	    // then fall back to global cache.
	    
        user = cachedUsers.getIfPresent(upUserName);
        if (user != null) {
            user.hasBeenUsed();
	        LOGGER.log(Level.FINEST, "return user from local cache");
            return user;
        }
        user = globalCachedUsers.getIfPresent(upUserName);
        if (user != null) {
            user.hasBeenUsed();
            cachedUsers.put(upUserName, user);
	        LOGGER.log(Level.FINEST, "return user from global cache");
            return user;
        }
	    LOGGER.log(Level.FINEST, "return null - user not found in either cache");
	    return null;
	}

	/**
	 * Authenticate a user, using in-memory cached credentials when they match,
	 * otherwise looking the user up in LDAP.
	 * 
	 * @param username the username of the user to look for in the LDAP store
	 * @param credentials the password supplied by the user
	 * 
	 * @return the authenticated user, or null if authentication failed
	 */

	public AuthenticatedUser authenticate(String username, String credentials) {
	      LOGGER.log(Level.FINEST, "Entering authenticate("+username + ", credentials");
	    
        //check local cache
        AuthenticatedUser iAuthenticatedUser = null;
        AuthenticatedUser iAuthenticatedUserFromLRUCache = null;
        if (!isEvicting.get()) {
            iAuthenticatedUserFromLRUCache = recallUser(username, true);
            iAuthenticatedUser=  iAuthenticatedUserFromLRUCache;
        }
        
		if (iAuthenticatedUser != null &&
		    credentials.equals((iAuthenticatedUser).password) &&
		    iAuthenticatedUser.isAuthenticated()) {
		    return iAuthenticatedUser;
		}
		
        try {
            // Get or create DirContext from ThreadLocal for reuse across nested calls.
            // Defensive reconnection: if the LDAP server was restarted, the existing
            // connection is stale and a fresh one is created.
            DirContext ctx = getOrCreateDirContext();
            try {
                iAuthenticatedUser= authenticate(ctx, username, credentials);
            } catch (NullPointerException | javax.naming.CommunicationException
                    | javax.naming.ServiceUnavailableException e) {
                LOGGER.log(Level.SEVERE, "HCI838E LDAP connection error during authentication for user '"
                         + username + "': " + e.getMessage());
                // Close the stale context and clear it from ThreadLocal
                close(contextThreadLocal.get());
                contextThreadLocal.remove();
                try {
                    LOGGER.log(Level.INFO, "HCI836I Attempting LDAP reconnection for user '" + username + "'");
                    ctx = getOrCreateDirContext();
                    if (ctx != null) {
                        LOGGER.log(Level.INFO, "HCI836I LDAP reconnection successful, retrying authentication for user '" + username + "'");
                        iAuthenticatedUser = authenticate(ctx, username, credentials);
                        LOGGER.log(Level.INFO, "HCI836I Authentication retry succeeded for user '" + username + "'");
                    } else {
                        LOGGER.log(Level.SEVERE, "HCI838E LDAP reconnection failed: getOrCreateDirContext returned null for user '" + username + "'");
                        return null;
                    }
                } catch (NamingException nex) {
                    LOGGER.log(Level.SEVERE, "HCI838E LDAP reconnection attempt failed for user '" + username + "': " + nex.getMessage());
                    close(contextThreadLocal.get());
                    contextThreadLocal.remove();
                    throw nex;
                }
            }
            
            //remember the user or the failure(null)
            if (iAuthenticatedUser == null
                    && (iAuthenticatedUserFromLRUCache == null
                        || !iAuthenticatedUserFromLRUCache.isAuthenticated()) ) {
                iAuthenticatedUser = new AuthenticatedUser(username, null, credentials, null, null, null);
            }
                        
            // Do not remember user during eviction
            // Context stays in ThreadLocal for the entire auth+authz operation
            if (!isEvicting.get()) {
                rememberUser(username, iAuthenticatedUser);
            }
            
            if (iAuthenticatedUser != null && iAuthenticatedUser.isAuthenticated())
                return iAuthenticatedUser;           
        } catch (NamingException nex) {
            // Could not initial ctx or authenticate. 
            LOGGER.log(Level.SEVERE, "HCI838E RAC Exception: " + nex.getMessage());
            // Close any partial context and clear from ThreadLocal
            DirContext ctx = contextThreadLocal.get();
            if (ctx != null) {
                close(ctx);
                contextThreadLocal.remove();
            }
        }
        return null;
    }

    /**
     * Direct LDAP authorization for eviction operations that bypasses all caching.
     * This method queries LDAP directly without using any cached data to avoid
     * potential race conditions during eviction.
     * 
     * @param groupList used to build the user when it is not cached.
     * @param username
     * @param rType
     * @param resourceName
     * @param access
     * @return
     */
    private AuthorizedResource authorizeFromLDAP(String username, List<String> groupList, int rType, String resourceName, String access) {
        LOGGER.log(Level.FINE, "Entering authorizeFromLDAP - cache bypassed");

        try {
            // Use shared DirContext from ThreadLocal for consistent connection usage
            DirContext ctx = getOrCreateDirContext();

            // Use AuthenticatedUser if we have it in the cache or create it from groupList
            AuthenticatedUser user = recallUser(username, false);
            if (user == null) {
                // Direct LDAP access without caching - create user with provided group list
                user = new AuthenticatedUser(username, null, null, groupList, null, null);
                LOGGER.log(Level.FINE, "Created user from provided groupList during eviction: " +
                    (groupList != null ? groupList.toString() : "null"));
            }
            
            // Use user data with the authorize method directly
            try {
                return authorize(ctx, user, rType, resourceName, access);
            } catch (NullPointerException | javax.naming.CommunicationException
                    | javax.naming.ServiceUnavailableException e) {
                LOGGER.log(Level.SEVERE, "HCI838E LDAP connection error during authorization (eviction) for user '"
                         + username + "', resource '" + resourceName + "', type " + rType + ": " + e.getMessage());
                // Close the stale context and clear it from ThreadLocal
                close(contextThreadLocal.get());
                contextThreadLocal.remove();
                try {
                    LOGGER.log(Level.INFO, "HCI836I Attempting LDAP reconnection during eviction for user '" + username + "', resource '" + resourceName + "'");
                    ctx = getOrCreateDirContext();
                    if (ctx != null) {
                        LOGGER.log(Level.INFO, "HCI836I LDAP reconnection successful, retrying authorization during eviction");
                        AuthorizedResource result = authorize(ctx, user, rType, resourceName, access);
                        LOGGER.log(Level.INFO, "HCI836I Authorization retry succeeded during eviction for user '" + username + "'");
                        return result;
                    } else {
                        LOGGER.log(Level.SEVERE, "HCI838E LDAP reconnection failed during eviction: getOrCreateDirContext returned null");
                    }
                } catch (NamingException nex) {
                    LOGGER.log(Level.SEVERE, "HCI838E LDAP reconnection attempt failed during eviction for user '" + username + "': " + nex.getMessage());
                    close(contextThreadLocal.get());
                    contextThreadLocal.remove();
                    throw nex;
                }
            }
            return null;
        }
        catch (NamingException nex) {
            // Resource not found in LDAP directory
            if (debug) {
                LOGGER.log(Level.FINEST, "HCI835D Resource not found in directory during eviction.");
            }
            // Close the DirContext if exists
            DirContext ctx = contextThreadLocal.get();
            if (ctx != null) {
                close(ctx);
                contextThreadLocal.remove();
            }
            LOGGER.log(Level.FINE, "naming exception occurred during eviction. returning null");
            return null;
        }
    }
    
    /**
     * Authorizes the user for the requested access to a resource, checking cached
     * users and resources before querying LDAP.
     * @param username
     * @param rType
     * @param resourceName
     * @param access
     * @return the authorized resource, or null if access is not granted
     */
    public AuthorizedResource authorize(String username, List<String> groupList, int rType, String resourceName, String access) {
        LOGGER.log(Level.FINEST, "Entering authorize("+username + ","+(groupList != null?groupList.toString():"null") + ","+rType+","+(resourceName != null?resourceName.toString():"null")+","+(access != null?access.toString():"null")+")");

        // Check if eviction is in progress - if so, bypass all caching and go directly to LDAP
        if (isEvicting.get()) {
            LOGGER.log(Level.FINE, "Eviction in progress - bypassing cache entirely, going directly to LDAP");
            return authorizeFromLDAP(username, groupList, rType, resourceName, access);
        }

        //check local cache
        AuthenticatedUser iAuthenticatedUser = null;
        AuthenticatedUser iAuthenticatedUserFromCache=null;

            iAuthenticatedUserFromCache = recallUser(username, false);
            iAuthenticatedUser = iAuthenticatedUserFromCache;

        // Walk the cached patterns only when the user is known and the resource caches are not empty
        String curResourceName=resourceName;
        if (iAuthenticatedUser != null
            && (globalCachedResources.estimatedSize() > 0 || cachedResources.estimatedSize() > 0)) {
            do {
                AuthorizedResource ar =recallResource(curResourceName, rType);
                if (ar == null && isCachedAsNotFound(curResourceName, rType) && cachingEnabled()) {
                    // Only move to next pattern if global caching is enabled
                    LOGGER.log(Level.FINEST, "Pattern '" + curResourceName + "' cached as NOT_FOUND with global caching enabled - advancing to next pattern");
                    if (curResourceName.endsWith("."+wildcard)) {
                        curResourceName = curResourceName.substring(0, curResourceName.length() - 2 - wildcard.length());
                    }
                    int foundDot = curResourceName.lastIndexOf('.');
                    if(foundDot>0) {
                        curResourceName = curResourceName.substring(0, foundDot) + "." + wildcard;
                        continue;
                    }
                    if(curResourceName.equals(wildcard)) {
                        // we have tried all pattern so return null
                        LOGGER.log(Level.FINEST, "Final wildcard pattern '" + wildcard + "' cached as NOT_FOUND with global caching enabled - returning null");
                        return null;
                    }
                    curResourceName = wildcard;
                    continue;
                } else if (ar == null && cachingEnabled()) {
                    // Miss the cache, break out of loop to go to ldap lookup
                    LOGGER.log(Level.FINEST, "Pattern '" + curResourceName + "' not cached - breaking to LDAP lookup");
                    break;
                } else if (ar == null && !cachingEnabled()) {
                    // Global caching disabled - only check local cache, then go to LDAP
                    LOGGER.log(Level.FINEST, "Pattern '" + curResourceName + "' - global caching disabled, breaking to LDAP lookup");
                    break;
                }
                    
                if (ar != null) {
                    int success = isAccessAllowed(iAuthenticatedUser.getUserName(), 
                                                iAuthenticatedUser.getDN(), 
                                                iAuthenticatedUser.getRoles(), 
                                                access, ar);
                    if (success < 0) {
                        // Explicit DENY found - return immediately
                        LOGGER.log(Level.FINE, "resource from cache explicitly denied - returning denial without LDAP lookup");
                        return null;
                    }                     
                    if (success > 0) {
                        // Explicit ALLOW with sufficient permission found
                        LOGGER.log(Level.FINE, "resource from cache explicitly allowed: " + access + " access to " + ar.getResourceName());
                        return ar;
                    }
                    // A default rule that does not grant the access is final, as in the directory path
                    String allowDefault = ar.getAllowDefault();
                    String denyDefault = ar.getDenyDefault();
                    if ((allowDefault != null && !allowDefault.isEmpty())
                            || (denyDefault != null && !denyDefault.isEmpty())) {
                        return null;
                    }
                    // If we get here, resource exists but has no decisive rule
                    // Continue to next pattern
                }    
                
                if (curResourceName.endsWith("."+wildcard)) {
                    curResourceName = curResourceName.substring(0, curResourceName.length() - 2 - wildcard.length());
                }
                int index = curResourceName.lastIndexOf('.');
                if(index>0) {
                    curResourceName = curResourceName.substring(0, index) + "." + wildcard;
                } else {
                    if(curResourceName.equals(wildcard)) {
                        // we have tried all pattern so return null 
                        // check again if wildcard pattern was cached as NOT_FOUND before breaking to LDAP
                        if (isCachedAsNotFound(curResourceName, rType) && cachingEnabled()) {
                            LOGGER.log(Level.FINEST, "Final wildcard pattern '" + wildcard + "' cached as NOT_FOUND with global caching enabled - returning null");
                            return null;
                        }
                        if (cachingEnabled()) {
                            LOGGER.log(Level.FINE, "Final wildcard pattern '" + wildcard + "' not cached - checking LDAP");
                            break;
                        }
                        LOGGER.log(Level.FINE, "Final wildcard pattern '" + wildcard + "' - global caching disabled, checking LDAP");                      
                        break;
                    }
                    curResourceName = wildcard;
                }
            } while (true);
        }

        // Get or create DirContext from ThreadLocal for reuse across nested calls.
        // Defensive reconnection: if the LDAP server was restarted, the existing
        // connection is stale and a fresh one is created.
        try {
            DirContext ctx = getOrCreateDirContext();
            
            //Did not find user in cache, lookup in LDAP
            if (iAuthenticatedUser == null) {
                LOGGER.log(Level.FINE, "User not in cache - attempting to reload from LDAP");
                
                // If groupList is provided, use it directly without LDAP user lookup
                if (groupList != null && !groupList.isEmpty()) {
                    // Create minimal user object with provided group list
                    iAuthenticatedUser = new AuthenticatedUser(username, null, null, groupList, null, null);
                    LOGGER.log(Level.FINE, "Created user from provided groupList: " + groupList.toString());
                    rememberUser(username, iAuthenticatedUser);
                } else {
                    // No group list provided, lookup user in LDAP
                    LOGGER.log(Level.FINE, "No groupList provided - looking up user DN and roles from LDAP");
                    try {
                        AuthenticatedUser ldapUser = getUser(ctx, username, "", 0);

                        // Suspend roleSearchAsUser for this thread to prevent password requirement
                        if (ldapUser != null) {
                            List<String> roles;
                            roleSearchAsUserSuspended.set(Boolean.TRUE);
                            try {
                                roles = getRoles(ctx, ldapUser);
                            } finally {
                                roleSearchAsUserSuspended.remove();
                            }
                            LOGGER.log(Level.FINE, "Successfully reloaded user from LDAP with DN: " + ldapUser.getDN() + " and " + (roles != null ? roles.size() : 0) + " roles");
                         } else {
                            LOGGER.log(Level.WARNING, "HCI837W Failed to retrieve user " + username + " , creating empty role user");
                            ldapUser = new AuthenticatedUser(username, null, null, groupList, null, null);
                        }

                        // Use LDAP result for authorization
                        iAuthenticatedUser = ldapUser;
                        rememberUser(username, iAuthenticatedUser);

                    } catch (NamingException nex) {
                        // User not in LDAP during runtime - invalidate the session
                        LOGGER.log(Level.WARNING, "HCI837W Failed to lookup user " + username + " from LDAP: " + nex.getMessage() + ". User must re-authenticate.");
                        return null;
                    }
                }
            }
            
            AuthorizedResource retVal;
            try {
                LOGGER.log(Level.FINEST, "Retry to authorize " + username + " for " + rType + " " + resourceName);
                retVal = authorize(ctx, iAuthenticatedUser, rType, resourceName, access);
            } catch (NullPointerException | javax.naming.CommunicationException
                    | javax.naming.ServiceUnavailableException e) {
                LOGGER.log(Level.SEVERE, "HCI838E LDAP connection error during authorization for user '"
                         + username + "', resource '" + resourceName + "', type " + rType + ": " + e.getMessage());
                // Close the stale context and clear it from ThreadLocal
                close(contextThreadLocal.get());
                contextThreadLocal.remove();
                try {
                    LOGGER.log(Level.INFO, "HCI836I Attempting LDAP reconnection for user '" + username + "', resource '" + resourceName + "'");
                    ctx = getOrCreateDirContext();
                    if (ctx != null) {
                        LOGGER.log(Level.INFO, "HCI836I LDAP reconnection successful, retrying authorization for user '" + username + "'");
                        retVal = authorize(ctx, iAuthenticatedUser, rType, resourceName, access);
                        LOGGER.log(Level.INFO, "HCI836I Authorization retry succeeded for user '" + username + "', resource '" + resourceName + "'");
                    } else {
                        LOGGER.log(Level.SEVERE, "HCI838E LDAP reconnection failed: getOrCreateDirContext returned null for user '" + username + "', resource '" + resourceName + "'");
                        return null;
                    }
                } catch (NamingException nex) {
                    LOGGER.log(Level.SEVERE, "HCI838E LDAP reconnection attempt failed for user '" + username + "', resource '" + resourceName + "': " + nex.getMessage());
                    close(contextThreadLocal.get());
                    contextThreadLocal.remove();
                    throw nex;
                }
            }
            
            // If retVal null, check if we already cached a result before caching NOT_FOUND
            if (retVal == null) {
                AuthorizedResource existingResource = recallResource(resourceName, rType);
                if (existingResource == null) {
                    // No cached result yet, safe to cache NOT_FOUND_RESOURCE
                    rememberResource(resourceName, rType, retVal);
                    if (debug) LOGGER.log(Level.FINEST, "HCI835D  cached NOT_FOUND for: " + resourceName);
                } else if (debug) {
                    LOGGER.log(Level.FINEST, "HCI835D  resource already cached by inner method - not overwriting with NOT_FOUND");
                }
            }        
            return retVal;
        }
        catch (NamingException nex) {
            //Resource not found in LDAP directory
            if (debug) LOGGER.log(Level.FINEST, "HCI835D Resource not found in directory.");
            // Close the DirContext if exists
            DirContext ctx = contextThreadLocal.get();
            if (ctx != null) {
                close(ctx);
                contextThreadLocal.remove();
            }
            LOGGER.log(Level.FINE, "naming exception occurred. returning null");
            return null;
        }
    }
	
    public List<String> authorizeOverideUser(String username) {
    	AuthenticatedUser iAuthenticatedUser = null;
    	if(iAuthenticatedUser == null || iAuthenticatedUser.dn == null) {
            // Get or create DirContext from ThreadLocal for reuse across nested calls.
	        DirContext ctx = null;
	        try {
	            ctx = getOrCreateDirContext();	                
	            try {
	                iAuthenticatedUser = getUser(ctx, username, "", 0);

	                // Suspend roleSearchAsUser for this thread to prevent password requirement
	                roleSearchAsUserSuspended.set(Boolean.TRUE);
	                try {
	                    getRoles(ctx, iAuthenticatedUser);
	                } finally {
	                    roleSearchAsUserSuspended.remove();
	                }
	                                  
	                // Remember *this user* for next time
	                rememberUser(username, iAuthenticatedUser);
	                
	            } catch (NamingException e) {
	            	LOGGER.log(Level.WARNING, e.getMessage(), e);
	            }
	        }
	        catch (NamingException e) {
	        	LOGGER.log(Level.WARNING, e.getMessage(), e);
	        }
           
		}
		if (iAuthenticatedUser != null) {
			return  iAuthenticatedUser.getRoles();
		}
    	return null;
    }
    
    public List<String> getRolesForUser(String username) {
        AuthenticatedUser iAuthenticatedUser = null;    
        iAuthenticatedUser = recallUser(username,false);
        if (iAuthenticatedUser != null) {
            return  iAuthenticatedUser.getRoles();
        }
        return null;
    }
    
	

	private AuthenticatedUser authenticate(DirContext ctx, String username, String credentials) throws NamingException {
	    LOGGER.log(Level.FINEST, "Entering authenticate("+ "context," + username + " , credentials");
	    
		/**
		 * First validate the parameters
		 */
		if ((username == null) || (username.isEmpty()) || (credentials == null) || (credentials.isEmpty())) {
			if (debug) { LOGGER.log(Level.FINEST, "HCI835D username null or empty: returning null principal."); }
			return null;
		} else {
			AuthenticatedUser iAuthenticatedUser = null; 

			// If user patterns are used, then process each one in
			// sequence until we find one that works
			if (userPatternArray != null) {
				for (int np = 0; np < userPatternFormatArray.length; np++) {
						iAuthenticatedUser = getUser(ctx, username, credentials, np);
						if (iAuthenticatedUser != null) {
							try {
								/**
								 * Check that the credentials are valid
								 */
								if (!checkCredentials(ctx, iAuthenticatedUser, credentials)) {
									iAuthenticatedUser = null;
									return null;
								}
								
								/**
								 * At this point the user has been authenticated, now find any
								 * application roles associated with that user
								 */
								List<String> roles = getRoles(ctx, iAuthenticatedUser);
								
								if (debug && roles != null && !roles.isEmpty()) {
									LOGGER.log(Level.FINEST, "HCI835D Found roles: " + roles.stream().collect(Collectors.joining(" ")));
								}
								
								return iAuthenticatedUser;
							} catch (InvalidNameException ine) {
								LOGGER.log(Level.WARNING, "HCI837W RAC Exception: " + ine);	
								return null;
							}
						}
						// If we failed to find the user, then try the next pattern in the list
					}
			} 
			// If no user patterns are used to determine how authentication
			// is done, then do that here
			else {
				iAuthenticatedUser = getUser(ctx, username, credentials);

				if (iAuthenticatedUser != null) {
					/**
					 * Check that the credentials are valid
					 */
					if (!checkCredentials(ctx, iAuthenticatedUser, credentials)) {
						iAuthenticatedUser = null;
						return null;
					}

					/**
					 * At this point the user has been authenticated, now find any
					 * application roles associated with that user
					 */
					List<String> roles = getRoles(ctx, iAuthenticatedUser);
					
					if (debug && roles != null && !roles.isEmpty()) {
						LOGGER.log(Level.FINEST, "HCI835D Found roles: " + roles.stream().collect(Collectors.joining(" ")));
					}
					
					// When searching as the user, switch to the user's credentials and restore the connection credentials
					boolean searchAsUser = isUserSearchAsUser() && credentials != null;
					try {
						if (searchAsUser) {
							userCredentialsAdd(ctx, username, credentials);
						}
					} finally {
						if (searchAsUser) {
							userCredentialsRemove(ctx);
						}
					}
					return iAuthenticatedUser;

				}

			}
		}
		/**
		 * If we were unable to authenticate the user, then return null
		 */
		
		return null;
	}

	/**
	 * Find the user in the LDAP directory using the configured user search
	 */
	private AuthenticatedUser getUser(DirContext ctx, String username, String password) throws NamingException {
	    return getUser(ctx, username, password, -1);
	}
	
	private AuthenticatedUser getUser(DirContext ctx, String username, String password, int np)throws NamingException {
		AuthenticatedUser iAuthenticatedUser = null;
		
		/**
		 * Get all the attributes that need to be returned
		 */
		List<String> attrsList = new ArrayList<String>();

		if (userPassword != null) {
			attrsList.add(userPassword);
		}

		if (userRoleName != null) {
			/*
			 * The RoleName is the name/uid/login id of the user and is a generic user id
			 * value
			 */
			attrsList.add(userRoleName);
		}

		if (userRoleAttribute != null) {
			/*
			 * The RoleAttribute is a more non-standard id for the user and wouldn't be
			 * considered a true login id like the user name, so is paired with a more
			 * proprietary role information.
			 */
			attrsList.add(userRoleAttribute);
		}

		if (opidAttribute != null) {
			attrsList.add(opidAttribute);
		}

		String[] attrsArray = new String[attrsList.size()];
		attrsArray = attrsList.toArray(attrsArray);

		/**
		 * If the system uses patterns to find the user in LDAP, then use those here
		 */
		if ((userPatternFormatArray != null) && (np >=0)) {
			iAuthenticatedUser = getUserByPattern(ctx, username, password, attrsArray, np);
		} else {
			// Check if searching as user would be needed & possible:
			boolean searchAsUser = isUserSearchAsUser() 
			                       && password != null;
			try {
			    // When configured, do the user lookups as the user
	            if (searchAsUser) {
	                userCredentialsAdd(ctx, username, password);
	            }
	            iAuthenticatedUser = getUserBySearch(ctx, username, attrsArray);
			} finally {
		         // Now restore the connection credentials
	            if (searchAsUser) {
	                userCredentialsRemove(ctx);
	            }
			}
		}
		
		// No password attribute configured: carry the supplied password with the user
		if(userPassword == null && password !=null && iAuthenticatedUser != null) {
			iAuthenticatedUser = new AuthenticatedUser(iAuthenticatedUser.getUserName(), iAuthenticatedUser.getDN(), password, iAuthenticatedUser.getRoles(), iAuthenticatedUser.getUserRoleId(), iAuthenticatedUser.getAttributes());
		}
		
		// NOTE: This is not a cache of the looked up user.
		//      But returning the password here allows the use of the authenticatedUser.password
		return iAuthenticatedUser;
	}
	
	// Read the user entry at the given DN
	private AuthenticatedUser getUserByPattern(DirContext ctx, String username, String[] attrsArray, String filter_str) throws NamingException {
		AuthenticatedUser iAuthenticatedUser = null;
		Attributes attrs;

	    try {
	        if (attrsArray == null || attrsArray.length == 0) {
	            /*
	             * Return all attributes
	             */
	            attrs = ctx.getAttributes(filter_str);

	        } else {
	            /*
	             * Try to return only the specified attributes
	             */
	            attrs = ctx.getAttributes(filter_str, attrsArray);
	        }
	    } catch (NameNotFoundException nnfne) {
	        return null;
	    }
	    if (attrs == null) {
	        return null;
	    }
        String userPasswordStr = null;
        if (userPassword != null) {	    	
        	userPasswordStr = getAttributeValue(userPassword, attrs);
	    }

		String userRoleAttributeStr = null;
		if (userRoleAttribute != null) {
			userRoleAttributeStr = getAttributeValue(userRoleAttribute, attrs);
		}

		ArrayList<String> userRoleNames = null;
		if (userRoleName != null) {
			userRoleNames = addAttributeValues(userRoleName, attrs, userRoleNames);
		}

		iAuthenticatedUser = new AuthenticatedUser(username, filter_str, userPasswordStr, userRoleNames, userRoleAttributeStr, attrs);
		return iAuthenticatedUser;

	}

	/**
	 * Find the user in the LDAP directory by creating the distinguished name from
	 * the given element of the userPatternArray.
	 */
	private AuthenticatedUser getUserByPattern(DirContext ctx, String username, String password, String[] attrsArray, int np) throws NamingException {

		AuthenticatedUser iAuthenticatedUser = null;
			
		if(username != null && userPatternFormatArray[np] != null) {
			
			// Create the distinguished name to find the user under.
			String filter_str = userPatternFormatArray[np].format(new String[] { Rdn.escapeValue(username) });
			
			
			try {
				iAuthenticatedUser = getUserByPattern(ctx, username, attrsArray, filter_str);					
			} catch (javax.naming.NameNotFoundException nnfe) {
				return null;
			} catch (final javax.naming.NamingException exp) {
				try {
					// Retry the read with the user's own credentials
					userCredentialsAdd(ctx, filter_str, password);
					iAuthenticatedUser = getUserByPattern(ctx, username, attrsArray, filter_str);			
				} finally {
			         // Now restore the connection credentials
		            userCredentialsRemove(ctx);
				}
			} 
		}
		return iAuthenticatedUser;
	}
	
	// Search for the user with the configured user search filter
	private AuthenticatedUser getUserBySearch(DirContext ctx, String username, String[] attrsArray) throws NamingException {

		AuthenticatedUser iAuthenticatedUser = null;
			
		/*
		 * See if there is a general search string defined for use to find the user 
		 */
	    if (username != null && userSearchFormat != null) {

	        // Escape the username before placing it in the search filter
	        String filterExpr = userSearchFormat.format(new String[] { doRFC2254Encoding(username) });

	        SearchControls cons = new SearchControls();
	        if (userSubtree) {
	            cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
	        } else {
	            cons.setSearchScope(SearchControls.ONELEVEL_SCOPE);
	        }
	        cons.setCountLimit(sizeLimit);
	        cons.setTimeLimit(timeLimit);

	        if (attrsArray == null) {
	            attrsArray = new String[0];
	        }
	        cons.setReturningAttributes(attrsArray);

	        NamingEnumeration<SearchResult> results = null;
	        try {
	            results = ctx.search(userBase, filterExpr, cons);

	        } catch (InvalidSearchFilterException isf) {
	            if (debug) {
	            	LOGGER.log(Level.FINEST,"HCI835D Exception:  rac.usersearch [" + userSearch
	                        + "] incorrectly specified");
	            }
	        } catch (InvalidSearchControlsException isc) {
	            if (debug) {
	            	LOGGER.log(Level.FINEST,"HCI835D Exception:  rac.sizelimit  [" + sizeLimit
	                        + "] or rac.timelimit [ " + timeLimit + "] not valid");
	            }
	        } catch (NamingException ne) {
	            if (debug) LOGGER.log(Level.FINEST,"HCI835D Exception:  " + ne);
	        }

	        /*
	         * Fail if no entry is found or if multiple entries are found.
	         */
	        if (results == null) {
	            return null;
	        }

	        String userPasswordStr = null;

	        String userRoleAttributeStr = null;

	        ArrayList<String> userRoleNames = null;

	        Attributes attrs = null;
	        try {
	            if (!results.hasMore()) {
	                return null;
	            }
	        } catch (javax.naming.PartialResultException p) {
	            /*
	             * Trap the PartialResultException which is problematic on the final search return.
	             */
	            return null;
	        }
	        // Get first entry
	        SearchResult entry = results.next();

	        try {
	            if (results.hasMore()) {
	                /*
	                 * If there is more than one match, then do NOT continue
	                 */
	                if (debug) {
	                      LOGGER.log(Level.INFO,"HCI836I username " + username + " has multiple entries");
	                }
	                return null;
	            }
	        } catch (javax.naming.PartialResultException p) {
	            /*
	             * Trap the PartialResultException which is problematic on the final search return.
	             */
	        }
	        String userDN = getDistinguishedName(ctx, userBase, entry);
	        if (debug) LOGGER.log(Level.FINEST,"HCI835D  entry found for " + username + " with dn " + userDN);

	        attrs = entry.getAttributes();
	        if (attrs == null) {
	            return null;
	        }

	        if (userPassword != null) {
	            userPasswordStr = getAttributeValue(userPassword, attrs);
	        }

	        if (userRoleAttribute != null) {
	            userRoleAttributeStr = getAttributeValue(userRoleAttribute, attrs);
	        }

	        if (userRoleName != null) {
	            userRoleNames = addAttributeValues(userRoleName, attrs, userRoleNames);
	        }
	        
	        iAuthenticatedUser = new AuthenticatedUser(username, userDN, userPasswordStr, userRoleNames,
	                userRoleAttributeStr, attrs);
	        
	        // Gather the roles right away so the role entry attributes (e.g. OPID) are merged into the user
	        getRoles(ctx, iAuthenticatedUser);
	        
	    }
		return iAuthenticatedUser;

	}
	
    private boolean checkCredentials(DirContext ctx, AuthenticatedUser iAuthenticatedUser, String credentials)
            throws NamingException {
        boolean authenticated = false;
        if(userPassword == null) {
            // if no userpassword is specified, validate by binding as the user
            authenticated = bindAsUser(ctx,iAuthenticatedUser,credentials);
        } else {
            // Validate the credentials specified by the user with the values 
            // from the LDAP directory.
            authenticated = compareCredentials(ctx, iAuthenticatedUser, credentials);
        }
            
        if (debug) {
            if (authenticated) LOGGER.log(Level.FINEST,"HCI835D RAC authenticateSuccess: " + iAuthenticatedUser.getUserName());
            else LOGGER.log(Level.FINEST,"HCI835D RAC authenticateFailure: " + iAuthenticatedUser.getUserName());
        }
        return authenticated;
    }
    
	private boolean compareCredentials(DirContext ctx, AuthenticatedUser iAuthenticatedUser, String credentials)
			throws NamingException {
		if (debug) LOGGER.log(Level.FINEST,"HCI835D  validating credentials");
		boolean validated  = false;
		if(iAuthenticatedUser != null && credentials != null)
			validated = credentials.equals(iAuthenticatedUser.getPassword());

		return (validated);

	}
	
   /**
     * bind as user and return true if password correct, false otherwise
     * 
     * @param ctx
     * @param iAuthenticatedUser 
     * @param password
     * @return
     * @throws NamingException
     */
    private boolean bindAsUser(DirContext ctx, AuthenticatedUser iAuthenticatedUser, String password)
            throws NamingException {
        boolean validated  = false;

        if(password != null && iAuthenticatedUser != null) {
            // get user DN
            String userDN = iAuthenticatedUser.getDN();

            if(userDN == null)
                return false; //invalid user

            if (debug) LOGGER.log(Level.FINEST,"HCI835D  validating credentials by binding as the user");
            userCredentialsAdd( ctx, userDN, password );
            // now bind as this user
            try {
                if (debug) LOGGER.log(Level.FINEST, "HCI835D  binding as " + userDN);
                ctx.getAttributes( "", null/* binding*/ );
                validated = true;
            } catch (AuthenticationException exp) {
                if (debug) LOGGER.log(Level.FINEST, "HCI835D  bind attempt failed");
                
                //failed -- return false              
            }
            // bound successfully = valid credentials
            userCredentialsRemove( ctx );
        }
        return (validated);
    }
    
	private void userCredentialsAdd( DirContext ctx, final String fakeAuthenticationUser, final String fakeAuthenticationPass) throws NamingException {
        ctx.addToEnvironment("java.naming.security.principal",fakeAuthenticationUser);
        ctx.addToEnvironment("java.naming.security.credentials", fakeAuthenticationPass);   			
	}

	private void userCredentialsRemove( DirContext ctx) throws NamingException {
        if (connectionName != null) {
            ctx.addToEnvironment("java.naming.security.principal",connectionName);
        } else {
            ctx.removeFromEnvironment("java.naming.security.principal");
        }            
        if (connectionPassword != null) {
            ctx.addToEnvironment("java.naming.security.credentials", connectionPassword);
        } else {
            // Need to remove the userPassword just in case the connection password is null
            // So it does not get passed over when a role search is requested
           ctx.removeFromEnvironment("java.naming.security.credentials");
        }
	}

	private List<String> getRoles(DirContext ctx, AuthenticatedUser iAuthenticatedUser) throws NamingException {
		if (iAuthenticatedUser == null) {
			return null;
		}
		
		String dn = iAuthenticatedUser.getDN();
		String userName = iAuthenticatedUser.getUserName();
		String userRoleId = iAuthenticatedUser.getUserRoleId();
		if (dn == null || userName == null) {
			return null;
		}
		if (debug) LOGGER.log(Level.FINEST,"HCI835D  getRoles(" + dn +")");

		/**
		 * Create the list that will be returned with the roles from the directory
		 */
		List<String> roleCns = new ArrayList<String>();

		/**
		 * If there are any user internal roles set, then grab those first.
		 */
		List roles = iAuthenticatedUser.getRoles();
		if (roles != null) {
	    		roleCns.addAll(roles);
		}

		/**
		 * Add the common role to the list
		 */
		if (commonRole != null) {
			roleCns.add(commonRole);
		}

		if (debug) LOGGER.log(Level.FINEST,"HCI835D  Found " + roleCns.size() + " user internal roles");
		for (int nr = 0; nr < roleCns.size(); nr++)
			if (debug) LOGGER.log(Level.FINEST,"HCI835D  Found user internal role " + roleCns.get(nr));

		/**
		 * The following requires that the roleSearch be specified in the properties
		 */
		if (roleFormat != null && roleName != null) {
			/**
			 * The roleSearch string is a MessageFormat that defines a search string with
			 * substitutable keys. Substitute in the user DN name for 0, the
			 * user name for 1 and the userRoleAttribute value for 2.
			 * The DN is encoded because it is placed inside a search filter.
			 */
			String filterExpr = roleFormat.format(new String[] { doRFC2254Encoding(dn), userName, userRoleId });

			String rolebaseUse = "";

			/**
			 * Set up the controls for the role search
			 */
			SearchControls cons = new SearchControls();
			if (roleSubtree) {
				cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
			} else {
				cons.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			}
			cons.setReturningAttributes(new String[] { roleName, opidAttribute });

			NamingEnumeration answer = null;

			if (roleBaseFormat != null) {
				Name dnName = ctx.getNameParser("").parse(dn);
				String[] member = new String[dnName.size()];
				for (int idx = 0; idx < dnName.size(); idx++) {
					member[idx] = dnName.get(idx);
				}
				rolebaseUse = roleBaseFormat.format(member);
			}
			
			// set flag for searching as user if needed
			boolean searchAsUser = isRoleSearchAsUser() && !roleSearchAsUserSuspended.get();
			
			try {
			    if (searchAsUser ) {
			        userCredentialsAdd(ctx, dn, iAuthenticatedUser.getPassword());
			    }
			    
			    answer = ctx.search(rolebaseUse, filterExpr, cons);				
			} finally {
			    // Restore the connection credentials
			    if (searchAsUser ) {
			        userCredentialsRemove(ctx);
			    }
			}
	
			/**
			 * Loop through all of the roles found
			 */
			if (answer == null) {
				return roleCns;
			}

			/**
			 * Create a hashmap to store the found roles so if the group is nested, it
			 * doesn't recurse forever (and eventually run out of stack!).
			 */
			HashMap<String, String> groups = new HashMap<String, String>();
			try {
				while (answer.hasMore()) {
					SearchResult entry = (SearchResult) answer.next();
					Attributes attrs = entry.getAttributes();
					if (attrs == null) {
						continue;
					}
					
					//Add the attributes to the iAuthenticatedUser -- attributes are used elsewhere in the system
					iAuthenticatedUser.mergeAttributes(attrs);

					String groupDN = getDistinguishedName(ctx, rolebaseUse, entry);

					String groupName = getAttributeValue(roleName, attrs);
					if ((groupName != null) && (groupDN != null)) {
						groups.put(groupDN, groupName);
					}
				}
			} catch (PartialResultException pre) {
			        throw pre;
			}

			if (debug) {
				Set<String> groupSet = groups.keySet();
				LOGGER.log(Level.FINEST,"HCI835D  Found " + groupSet.size() + " direct roles");
				for (String groupDN : groupSet) {
					LOGGER.log(Level.FINEST,"HCI835D  Found direct role " + groupDN + " -- "
							+ groups.get(groupDN));
				}
			}

			/**
			 * If roles are nested, then we have to go through multiple levels of search
			 */
			if (isRoleNested()) {

				/*
				 * Create a temporary HashMap to hold the recurse.
				 */
				HashMap<String, String> newGroups = new HashMap<String, String>(groups);
				/**
				 * While the number of nested roles keeps increasing, keep looking. Once we find
				 * no new roles, the loop is done
				 */
				while (newGroups.isEmpty() == false) {
					// Loop through all of the previous set of roles and search for their parents
					HashMap<String, String> tmpGroups = new HashMap<String, String>();
					for (Map.Entry<String, String> entry : newGroups.entrySet()) {

						/*
						 * Build us the right role search filter based on the nested group DN
						 */

						String filterExpr2 = roleFormat
								.format(new String[] { entry.getKey(), entry.getValue(),
										entry.getValue() });

						if (debug) {
							LOGGER.log(Level.FINEST,"HCI835D Perform a nested group search with base "
									+ roleBase + " and filter " + filterExpr2);
						}

						NamingEnumeration answer2 = ctx.search(rolebaseUse, filterExpr2, cons);
						try {

							while (answer2.hasMore()) {
								SearchResult entry2 = (SearchResult) answer2.next();
								Attributes attrs2 = entry2.getAttributes();
								if (attrs2 == null) {
									continue;
								}
								
								// Merge any attributes into iAuthenticatedUser
								iAuthenticatedUser.mergeAttributes(attrs2);

								String groupDN2 = getDistinguishedName(ctx, rolebaseUse, entry2);
								String groupName2 = getAttributeValue(roleName, attrs2);

								// Add the group if it is unique and not previously in the groups map
								if (groupDN2 != null && groupName2 != null
										&& !groups.keySet().contains(groupDN2)) {
									groups.put(groupDN2, groupName2);
									tmpGroups.put(groupDN2, groupName2);
									if (debug) {
										LOGGER.log(Level.FINEST,"HCI835D  Found nested role " + groupDN2
												+ " -- " + groupName2);
									}
								}

							}
						} catch (PartialResultException pre) {
							throw pre;
						}

					}

					// Reset the group search to do the next level
					newGroups = tmpGroups;
				}
			}

			/**
			 * Add the names of the groups to the list
			 */
			roleCns.addAll(groups.values());
			
			//ensure that iAuthenticatedUsers roles are correct
			iAuthenticatedUser.mergeRoles(roleCns);
			return iAuthenticatedUser.getRoles();
		}
		return roleCns;
	}

	private String getAttributeValue(String name, Attributes attrs) throws NamingException {

    	if (debug) LOGGER.log(Level.FINEST,"HCI835D      retrieving attribute " + name);

		if (name == null || attrs == null) {
			return null;
		}

		Attribute attr = attrs.get(name);

		if (attr == null) {
			return null;

		}

		Object val = attr.get();

		if (val == null) {
			return null;
		}

		String strValue = null;

		/**
		 * If this is a binary blob, convert it to a string
		 */
		if (val instanceof byte[]) {
			strValue = new String((byte[]) val);
		} else {
			strValue = val.toString();
		}

		return strValue;
	}

	private String[] getAttributeValues(String name, Attributes attrs) throws NamingException {
		
    	if (debug) LOGGER.log(Level.FINEST,"HCI835D      retrieving attribute " + name);

		if (name == null || attrs == null) {
			return null;
		}
		
		Attribute attr = attrs.get(name);
		
		if (attr == null || attr.size() <= 0) {
			return null;
		}

		String[] retarr = new String[attr.size()];
				
		for(int i=0;i<attr.size();i++) {
			Object val = attr.get(i);
			
			if (val == null) {
				throw new NamingException("resource directory entry has null value:" + attrs.toString());
			}
			
			String strValue = null;
			
			/**
			 * If this is a binary blob, convert it to a string
			 */
			if (val instanceof byte[]) {
				strValue = new String((byte[]) val);
			} else {
				strValue = val.toString();
			}
			retarr[i] = strValue;
		}
		
		return retarr;
	}
	
	private ArrayList<String> addAttributeValues(String name, Attributes attrs, ArrayList<String> retarr) throws NamingException {
		
    	if (debug) LOGGER.log(Level.FINEST,"HCI835D  retrieving values for attribute " + name);

		if (name == null || attrs == null) {
			return retarr;
		}
		
		
		if(retarr==null) {
			retarr = new ArrayList<>();
		}
		Attribute attr = attrs.get(name);
		
		if (attr == null) {
			return retarr;
		}
		
		NamingEnumeration<String> namingEnum = (NamingEnumeration<String>) attr.getAll();
		try {
				
			while (namingEnum.hasMore()) {
				retarr.add(namingEnum.next());
		      }
		} catch (PartialResultException pre) {
			throw pre;
		}
		return retarr;
	}

	/**
	 * Close a DirContext and clean up the thread local.
	 */
	private void close(DirContext ctx) {

		if (ctx == null) {
			return;
		}
		
		// All cases close the ctx.
			try {
				if (debug) LOGGER.log(Level.FINEST,"HCI835D Closing directory context");
				ctx.close();
			} catch (NamingException nex) {
				LOGGER.log(Level.SEVERE,"HCI838E RAC close: " + nex);
			}
		
		// Cleanup ThreadLocal
		if (contextThreadLocal.get() == ctx) {
			contextThreadLocal.remove();
		}
	}
	
    /**
     * Verify whether the provided LDAP context is still connected to the server.
     *
     * <p>This helper issues a lightweight LDAP query against the RootDSE node to determine whether the
     * directory connection remains valid, requesting the {@code objectClass} attribute explicitly.</p>
     *
     * @param ctx the existing DirContext to test
     * @return {@code true} if the LDAP session is usable, {@code false} if it has been closed
     */
    private boolean isConnected(DirContext ctx) {
        try {
            // Querying the RootDSE entry keeps this check lightweight.
            ctx.getAttributes("", new String[]{"objectClass"});
            return true;
        } catch (CommunicationException | ServiceUnavailableException e) {
            // Context has already been closed/dropped.
            return false;
        } catch (NamingException e) {
            // Other naming failures (e.g. attribute not present) still indicate a live connection.
            return true;
        }
    }

	/**
	 * Open and return a connection only if the existing connection will not work.
	 * 
	 * @return DirContext associated with the repository.
	 */
	private DirContext open() throws NamingException {

		// Reuse an existing context when we can.
        DirContext ctx = contextThreadLocal.get();

		if (ctx !=  null) {
			return ctx;
		}

		// Need to open a connection
		try {
			ctx = createDirContext(getDirectoryContextEnvironment());
			return ctx;
		} catch (Exception x) {
			// Primary connection failed, try once more with the alternate URL
			connectionAttempt = 1;
			
			LOGGER.log(Level.SEVERE,"HCI838E RAC Exception: Can't connect to configured LDAP server: " + x);
			ctx = createDirContext(getDirectoryContextEnvironment());
			return ctx;
		} finally {
			connectionAttempt = 0;
		}
	}

	/**
	 * This method abstracts re-creating the new DirContext()
	 * @param env
	 * @return
	 * @throws NamingException
	 */
	protected DirContext createDirContext(Hashtable<String,String> env) throws NamingException {
	    return new InitialDirContext(env);
	}
	
	protected Hashtable<String,String> getDirectoryContextEnvironment() {
 		Hashtable<String,String> environment = new Hashtable<String,String>();
		
		if (debug) {
			if(connectionAttempt == 0 && connectionURL != null)
				LOGGER.log(Level.FINEST,"HCI835D Connecting to URL " + connectionURL);
			else if(connectionAttempt > 0 && alternateURL != null) {
				LOGGER.log(Level.FINEST,"HCI835D Connecting to URL " + alternateURL);
			} else if(connectionAttempt == 1 && connectionURL != null)
				LOGGER.log(Level.FINEST,"HCI835D Failed to connect to " + connectionURL);
			else if(connectionAttempt == 2 && alternateURL != null) {
				LOGGER.log(Level.FINEST,"HCI835D Failed to connect to " + alternateURL);
			} else
				LOGGER.log(Level.FINEST,"HCI835D Neither connectionurl nor alternateurl has been configured ");

		}

		environment.put("java.naming.factory.initial", contextFactory);

		if (connectionName != null) { // Only null for anonymous bind
			environment.put("java.naming.security.principal", connectionName);
		}

		if (connectionPassword != null) { // Only null for anonymous bind
			environment.put("java.naming.security.credentials", connectionPassword);
		}

		// Use the primary URL on the first attempt, the alternate URL after a failure
		if (connectionURL != null && connectionAttempt == 0) {
			environment.put("java.naming.provider.url", connectionURL);

		} else if (alternateURL != null && connectionAttempt > 0) { //alternateURL may not have been set
		    environment.put("java.naming.provider.url", alternateURL);
		}

		if (authentication != null) { // Can be null for anonymous bind, or system
										// authentication
			environment.put("java.naming.security.authentication", authentication);
		}

		if (protocol != null) // Use for authenticated SSL connections
		{
			environment.put("java.naming.security.protocol", protocol);
		}

		/*
		 * Set the connection timeout if a value is specified
		 */
        if (connectionTimeout != null) {
            environment.put("com.sun.jndi.ldap.connect.timeout", connectionTimeout);
        }
		return environment;
	}
	
	/**
	 * Split up the find string so each cn can be searched on sequentially
	 */
	private String[] parseUserPatternString(String find) {
		if (find == null) {
			return null;
		}

		ArrayList<String> percentList = new ArrayList<String>();
		int b = 0;
		int pos = find.indexOf('(');
		
		// No parentheses: the whole string is a single pattern
		if(pos == -1) {
			return(new String[] {find} );
		}
		
		while (pos > -1) {
			
			/**
			 * Skip '(|' openers and escaped opening brackets
			 */
			int nextPos = pos;
			while (find.charAt(nextPos + 1) == '|' || (nextPos != 0 && find.charAt(nextPos - 1) == '\\')) {
				nextPos = find.indexOf("(", nextPos+1);
			}

			b = nextPos;

			/*
			 * Find the matching unescaped closing bracket
			 */
			int e = find.indexOf(")", b + 1);
			while (find.charAt(e - 1) == '\\') {
				e = find.indexOf(")", e + 1);
			}
			
			String found = find.substring(b + 1, e);
			percentList.add(found);
			pos = find.indexOf("(", e + 1);

		}

		return percentList.toArray(new String[0]);

	}
	
  /*
    * Escapes special characters in a search filter value per RFC2254, section 4.
    */
      private String doRFC2254Encoding(String inputString)
      {
            StringBuilder buf = new StringBuilder(inputString.length());
            for (int i = 0; i < inputString.length(); i++)	{
                  char c = inputString.charAt(i);
                  switch (c) 
                  {
                        case '\\':
                              buf.append("\\5c");
                              break;
                        case '*':
                              buf.append("\\2a");
                              break;
                        case '(':
                              buf.append("\\28");
                              break;
                        case ')':
                              buf.append("\\29");
                              break;
                        case '\u0000': 
                              buf.append("\\00");
                              break;
                        default:
                              buf.append(c);
                              break;
                  }
            }

            return buf.toString();
      }
	
    /**
     * Return the DN of the given search result.  The DN returned will be
     * suitable for subsequently looking up the entry.
     *
     * If the result is not relative, returns the name/DN of the
     * result parsed from its URL path.  If the result is relative, returns the name of the result
     * concatenated with the name of the context searched and the base DN
     * used in the search.  If multiple SearchResults are retrieved from a
     * namingContext, the DNs must be retrieved from the SearchResult before
     * doing another operation on the namingContext, such as retrieving
     * the next SearchResult.
     */
    private String getDistinguishedName(DirContext ctx,String base,SearchResult result) throws NamingException
    {
        /**
         * The search returned a relative DN, so we have to manually
         * construct one
         */
        if (result.isRelative())
        {
        	if (debug)  LOGGER.log(Level.FINEST,"HCI835D  search returned relative name: " + result.getName());
			NameParser parser = ctx.getNameParser("");
			Name contextName = parser.parse(ctx.getNameInNamespace());
			Name baseName = parser.parse(base);
			Name entryName = parser.parse(new CompositeName(result.getName()).get(0));
			Name dns = contextName.addAll(baseName).addAll(entryName);
			return dns.toString();
        }
        else
        {
            /**
             * This returned an absolute name.  Return the path
             * after putting it through the NameParser - strip off the
             * leading / from the path.
             */
        	String desiredId = result.getName();
        	if (debug) LOGGER.log(Level.FINEST,"HCI835D  search returned absolute name: " + result.getName());
        	try
        	{
        		NameParser parser = ctx.getNameParser("");
        		URI uri = new URI(desiredId);
        		String path = uri.getPath();
        		if(path.length() < 1)
        			throw new InvalidNameException("Search returned unparseable absolute name: " + desiredId);
				return parser.parse(path.substring(1)).toString();
        	}
        	catch(URISyntaxException ue)
        	{
        		throw new InvalidNameException("Search returned unparseable absolute name: " + desiredId);
        	}
        }
    }
    
	/**
	 * Caches a resource (or NOT_FOUND_RESOURCE for null). Permanent resources are
	 * stored permanently unless the entire permanent cache is reset.
	 */
	private void rememberResource(String inResourceName, int inResourceType, AuthorizedResource ar) {
		String resourceKey = inResourceName.toUpperCase() + ":" + inResourceType;
		
		// allow null values so that we don't have to do lookups constantly for resources
		// that never exist
		AuthorizedResource cacheVal = ar == null ? NOT_FOUND_RESOURCE : ar;
        // Mark the resource as used for LRU tracking
        if(ar != null) {
            ar.hasBeenUsed();
        }

		if (!cachingEnabled()) {
		    cachedResources.put(resourceKey, cacheVal);
            return;
		}
	    cachedResources.put(resourceKey, cacheVal);
		
		// Decide where to store the resource based on permanent flag
		if (cacheVal.isPermanent()) {
			// Store permanent resources in the permanent storage (never expires)
			permanentResources.put(resourceKey, cacheVal);
			if (debug) {
				LOGGER.log(Level.FINEST, "HCI835D Cached permanent resource: " + resourceKey);
			}
		} else {
			// Store regular resources in the global cache (expires periodically)
			globalCachedResources.put(resourceKey, cacheVal);
		}
		
	}

	/**
	 * Returns the cached resource for the given name and type. Searches the local cache
	 * first, then the permanent storage, then the global cache.
	 */
	private AuthorizedResource recallResource(String inResourceName, int inResourceType) {
	    LOGGER.log(Level.FINEST, "Entering recallResource("+inResourceName + ",type)");
		String resourceKey = inResourceName.toUpperCase() + ":" + inResourceType;
		AuthorizedResource ar=null;

        if (!cachingEnabled()) {
            // If caching is disabled check only local cache. We will retrieve all the fresh stuff from Directory.
            ar = cachedResources.getIfPresent(resourceKey);
            if (ar != null) {
                // If the resource is permanent, mark as used to track
                if (ar.isPermanent()) {
                    ar.hasBeenUsed();
                }
                if (ar == NOT_FOUND_RESOURCE) {
                    LOGGER.log(Level.FINEST,"return null because resource==NOT_FOUND_RESOURCE (local)");
                    return null;
                } else {
                    LOGGER.log(Level.FINEST,"return resource from local cache");
                    return ar;
                }
            } 
            LOGGER.log(Level.FINE,"return null - resource not found in local cache");
            return null;
        }
        
        //check local cache
        ar = cachedResources.getIfPresent(resourceKey);
            
        if (ar != null) {
            // If the resource is permanent, mark as used to track
            if (ar.isPermanent()) {
                ar.hasBeenUsed();
            }
            if (ar == NOT_FOUND_RESOURCE) {
                LOGGER.log(Level.FINEST,"return null because resource==NOT_FOUND_RESOURCE (local)");
                return null;
            } else {
                LOGGER.log(Level.FINEST,"return resource from local cache");
                return ar;
            }
        } 
        
	    //check permanent group resources
        ar = permanentResources.get(resourceKey);
        if(ar != null) {
            // Mark the permanent resource as used
            ar.hasBeenUsed();
            // Cache the result
            cachedResources.put(resourceKey, ar);
            LOGGER.log(Level.FINE,"return resource from permanent cache");
            return ar; // Return from permanent storage
        }
        
        //check global cache
            ar = globalCachedResources.getIfPresent(resourceKey);
            if (ar != null) {
                // If the resource is permanent, mark as used to track
                if (ar.isPermanent()) {
                    ar.hasBeenUsed();
                }
                // remember in the small cache
                cachedResources.put(resourceKey, ar);
                if (ar == NOT_FOUND_RESOURCE) {
                    LOGGER.log(Level.FINEST,"return null because resource==NOT_FOUND_RESOURCE (global)");
                    return null;
                } else {
                    LOGGER.log(Level.FINE,"return resource from global cache");
                    return ar;
                }
            } 
            LOGGER.log(Level.FINEST,"return null - resource not found in any cache");
            return null;
        }
	
	   /**
     * Check if a resource has been cached as NOT_FOUND.
     * This method checks local cache, permanent storage, and global cache (if enabled)
     * for a NOT_FOUND_RESOURCE marker without performing any LDAP lookups.
     * 
     * @param inResourceName the resource name to check
     * @param inResourceType the resource type
     * @return true if the resource is cached as NOT_FOUND, false otherwise
     */
    private boolean isCachedAsNotFound(String inResourceName, int inResourceType) {
        String resourceKey = inResourceName.toUpperCase() + ":" + inResourceType;
        
        // Check local cache first
        AuthorizedResource ar = cachedResources.getIfPresent(resourceKey);
        if (ar == NOT_FOUND_RESOURCE) {
            return true;
        }
        
        // Check permanent resources
        ar = permanentResources.get(resourceKey);
        if (ar == NOT_FOUND_RESOURCE) {
            return true;
        }
        
        // Check global cache only if caching is enabled
        if (cachingEnabled() ) {
            ar = globalCachedResources.getIfPresent(resourceKey);
            if (ar == NOT_FOUND_RESOURCE) {
                return true;
            }
        }
        
        return false;
    }

	private AuthorizedResource authorize(DirContext ctx, AuthenticatedUser authUser, int inType, String resourceName, String desiredAccess) throws NamingException {

		/** 
		 * Without a user there is no access
		 */
		if (authUser == null) {
		    LOGGER.log(Level.FINE, "user == null, returning null");
			return null;
		}

	    LOGGER.log(Level.FINEST, "Entering authorize("+"context for user:" + authUser.getUserName());

	    if (debug) { LOGGER.log(Level.FINE,"HCI835D  authorize(" + desiredAccess + " of " + resourceTypes[inType] + " " + resourceName + " for " + authUser.getUserName() + ")"); }
	    
		/*
		 * If resource groups are stale (marked for refresh) or cache is empty,
		 * refresh resource group permanent resources before checking cache.
		 * This is synchronized to prevent multiple threads from refreshing concurrently.
		 */
        if (resourceGroupsStale.get() || (globalCachedResources.estimatedSize() == 0&& cachedResources.estimatedSize() == 0)) {
        	cacheResourceGroups(ctx);
        	resourceGroupsStale.set(false);
        }

		String curResourceName=resourceName;  

		/**
		 * Check for dataset multi-search mode and use optimized method
		 */
		if (inType == 0) {  // 0 = datasets
		    if (datasetMultiSearchEnabled) {
		        if (debug) LOGGER.log(Level.FINEST, "HCI835I  Using MULTI-SEARCH optimization for dataset " + resourceName);
		        return authorizeDatasetWithMultiSearch(ctx, authUser, inType, resourceName, desiredAccess);
		    } else if (debug) {
		        LOGGER.log(Level.FINE, "HCI835I  Using SEQUENTIAL search for dataset " + resourceName + " (multi-search disabled)");
		    }
		}

		/**
		 * This value will be used in each time through the loop. This
		 * variable contains the name of the resource, but at each iteration through the
		 * loop, it will contain a new, less detailed name for the resource. For
		 * example, suppose RACF was checking to see if a user could read resource
		 * 'Q.W.E' then curResource would iterate from Q.W.E to Q.W.* to Q.* to *. At each
		 * iteration, the code would try to fetch the resource from the cache or from LDAP.
		 */

		do {
			AuthorizedResource resource = null;

			// Skip cache check if eviction is in progress
			if (!isEvicting.get()) {
				resource = recallResource(curResourceName, inType);
				
				if (resource == NOT_FOUND_RESOURCE) {
					LOGGER.log(Level.FINE, "resource==NOT_FOUND_RESOURCE, try to retrieve resource from LDAP");
					resource = null;
				}
			}

			// If not in cache OR eviction is in progress, query LDAP
			if (resource == null) {
				// get the resource from LDAP
				resource = getResource(ctx, authUser, inType, curResourceName);						
				
				// Cache the result unless eviction is in progress
				if (!isEvicting.get()) {
					rememberResource(curResourceName, inType, resource);
				}
			}

			if (resource != null) {
				
			    int success = isAccessAllowed(authUser.getUserName(), authUser.getDN(), authUser.getRoles(), desiredAccess, resource);
			    if (success < 0) {
			        LOGGER.log(Level.FINE, "resource not null but explicitly denied, returning null");
			        return null;
			    } else if (success > 0) {
			        return resource;
			    } else {
			        //Found the resource, but maybe don't have enough rights.
			        
			        // Check if this resource has a default (UACC) rule
			        String allowDefault = resource.getAllowDefault();
			        String denyDefault = resource.getDenyDefault();
			        
			        // Check for both null AND empty values
			        boolean hasDefaultRule = (allowDefault != null && !allowDefault.isEmpty()) 
			                              || (denyDefault != null && !denyDefault.isEmpty());
			        
			        if (hasDefaultRule) {
			            // This resource HAS a default rule, but it doesn't grant sufficient permission
			            // Deny access immediately to prevent falling through to fallback cn=*
			            if (debug) LOGGER.log(Level.FINE, "HCI835D    Resource " + curResourceName + " has default rule but doesn't grant " + desiredAccess + " access - denying (no fallback to cn=*)");
			            return null; //no access
			        } else {
			            // No default rule - this is a partial resource with only user/group rules
			            // Continue to next pattern level
			            if (debug) LOGGER.log(Level.FINEST, "HCI835D    Resource " + curResourceName + " has no default rule - continuing to next pattern");
			        }
			    }
			}

			if (curResourceName.endsWith("."+wildcard)) {
				// strip the trailing wildcard qualifier before moving up one level
				curResourceName = curResourceName.substring(0, curResourceName.length() - 2 - wildcard.length()/*.*/);
			}
			int index = curResourceName.lastIndexOf('.');
			if(index>0) {
				curResourceName = curResourceName.substring(0, index) + "." + wildcard;
			} else {
				if(curResourceName.equals(wildcard)) {
					LOGGER.log(Level.FINE, "pattern equals " + wildcard + " ,returning null");
					return null;
				}
				curResourceName = wildcard;
			}
		} while (true);
	}
	
	/**
	 * Multi-search authorization for datasets using LDAP OR-filter.
	 * Generates all qualifier patterns for a dataset and performs
	 * LDAP queries with OR-filter to retrieve permissions for all patterns.
	 * <p>
	 * Optionally checks RAC sidefile for pattern shortcuts to bypass pattern generation.
	 * Processes patterns in RACF precedence order.
	 * 
	 * @param ctx LDAP context
	 * @param authUser authenticated user
	 * @param inType resource type (should be 0 for datasets)
	 * @param resourceName dataset name
	 * @param desiredAccess requested access level
	 * @return authorized resource if found, null otherwise
	 * @throws NamingException if LDAP error occurs
	 */
	private AuthorizedResource authorizeDatasetWithMultiSearch(DirContext ctx, AuthenticatedUser authUser, 
	                                                            int inType, String resourceName, String desiredAccess) 
	        throws NamingException {
	    
        if (debug) LOGGER.log(Level.FINEST, "HCI835D  authorizeDatasetWithMultiSearch(" + desiredAccess + " of " + resourceName + " for " + authUser.getUserName() + ")");

        List<String> patterns;

        // RAC Sidefile shortcut: Check if sidefile pattern matches
        if (racSidefileEnabled) {
            ensureSidefileLoaded();
            
            // If sidefile is loaded, check for pattern match
            if (com.welbenex.ecc.SideFilePatternMatcher.isLoaded()) {
                // Get all matches as PatternEntry objects
                java.util.List<com.welbenex.ecc.SideFilePatternMatcher.PatternEntry> matches = 
                    com.welbenex.ecc.SideFilePatternMatcher.findMatchingPatternsDetailed(resourceName);
                
                if (!matches.isEmpty()) {
                    // Extract just the cn values for querying
                    patterns = new ArrayList<>();
                    for (com.welbenex.ecc.SideFilePatternMatcher.PatternEntry entry : matches) {
                        patterns.add(entry.cn);
                        if (debug) {
                            if (entry.comment != null) {
                                LOGGER.log(Level.FINEST, "HCI835D    sidefile match: pattern=" + entry.racfPattern + ", cn=" + entry.cn + " (" + entry.comment + ")");
                            } else {
                                LOGGER.log(Level.FINEST, "HCI835D    sidefile match: pattern=" + entry.racfPattern + ", cn=" + entry.cn);
                            }
                        }
                    }
                    if (debug) {
                        LOGGER.log(Level.FINEST, "HCI835D    using " + patterns.size() + " pattern(s) from sidefile (shortcut - no pattern generation)");
                    }
                } else {
                    // No sidefile match - fall through to normal pattern generation
                    if (debug) LOGGER.log(Level.FINEST, "HCI835D    no sidefile match - falling back to pattern generation");
                    DatasetPatternGenerator patternGen = 
                        new DatasetPatternGenerator(wildcard, datasetPrefixPatternsEnabled);
                    patterns = patternGen.generatePatterns(resourceName);
                }
            } else {
                // Sidefile failed to load - fall through to normal pattern generation
                DatasetPatternGenerator patternGen = 
                    new DatasetPatternGenerator(wildcard, datasetPrefixPatternsEnabled);
                patterns = patternGen.generatePatterns(resourceName);
            }
        } else {
            // Sidefile disabled - use normal pattern generation
            DatasetPatternGenerator patternGen = 
                new DatasetPatternGenerator(wildcard, datasetPrefixPatternsEnabled);
            patterns = patternGen.generatePatterns(resourceName);
        }
        
        if (debug) LOGGER.log(Level.FINEST, "HCI835D    generated " + patterns.size() + " total patterns");
        
	    // Build the search base for the LDAP query (search base without any specific pattern)
	    String searchBase = buildResourceDN(ctx, authUser, inType, "*", false);
	    if (searchBase == null) {
	        if (debug) LOGGER.log(Level.WARNING, "HCI835W    Failed to build search base, falling back to sequential");
	        // Fall back to sequential method if we can't build the search base
	        return authorizeDatasetSequential(ctx, authUser, inType, resourceName, desiredAccess);
	    }
	    
	    if (debug) LOGGER.log(Level.FINEST, "HCI835D    search base: " + searchBase);
	    
	    // Create executor with configuration
	    LDAPMultiSearchExecutor executor = new LDAPMultiSearchExecutor(
	        searchBase, resourceMemberAttribute, resourceRuleAttribute, roleName, datasetLdapObjectClass, userPattern, debug
	    );

	    // Execute multi-search in batches of at most datasetMaxPatterns patterns
	    Map<String, LDAPMultiSearchExecutor.ResourceData> resourceMap = new HashMap<>();
	    int totalPatterns = patterns.size();
	    int batchSize = datasetMaxPatterns;
	    int batchCount = (totalPatterns + batchSize - 1) / batchSize;
	    
	    try {
	        if (totalPatterns <= batchSize) {
	            // Single batch - execute directly
	            resourceMap = executor.executeMultiSearch(ctx, patterns, authUser.getDN(), 1, 1, totalPatterns, 1);
	        } else {
	            // Multiple batches needed
	            if (debug) LOGGER.log(Level.FINEST, "HCI835D    splitting " + totalPatterns + " patterns into " + batchCount + " batches of max " + batchSize);
	            
	            for (int i = 0; i < batchCount; i++) {
	                int startIdx = i * batchSize;
	                int endIdx = Math.min(startIdx + batchSize, totalPatterns);
	                List<String> batch = patterns.subList(startIdx, endIdx);
	                
	                Map<String, LDAPMultiSearchExecutor.ResourceData> batchResults = 
	                    executor.executeMultiSearch(ctx, batch, authUser.getDN(), i + 1, batchCount, totalPatterns, startIdx + 1);
	                resourceMap.putAll(batchResults);
	            }
	        }
	    } catch (NamingException nex) {
	        if (debug) LOGGER.log(Level.WARNING, "HCI835W    multi-search failed, falling back to sequential: " + nex.getMessage());
	        return authorizeDatasetSequential(ctx, authUser, inType, resourceName, desiredAccess);
	    }
	    
	    if (debug) {
	    	LOGGER.log(Level.FINEST, "HCI835D    multi-search returned " + resourceMap.size() + " matching resources");
	    	LOGGER.log(Level.FINEST, "HCI835D    permission mode: " + (datasetAccumulatePermissions ? "accumulate (check all patterns)" : "first-match-wins (stop at first allow)"));
	    }
	    
	    AuthorizedResource resultResource = null;
	    String resultPermission = null;
	    String resultPattern = null;
	    
	    // Track if we found any EXPLICIT allows (only used when accumulation enabled)
	    boolean foundExplicitAllowWithPermission = false;
	    
	    // Track best default rule found (if any) - we'll use this only if NO explicit rules exist
	    AuthorizedResource resultDefaultResource = null;
	    String resultDefaultPermission = null;
	    String resultDefaultPattern = null;
	    
	    // Already in RACF precedence order, check each pattern in order
	    for (String pattern : patterns) {
	    	
	        LDAPMultiSearchExecutor.ResourceData resourceData = resourceMap.get(pattern);
	        if (resourceData == null) {
	        	continue;
	        }
	                
	        // Build a resource object to reuse existing authorization logic
	        AuthorizedResource cachedResource = new AuthorizedResource(
	        		inType, pattern, authUser.getDN(), 
	                resourceData.allowDefault, resourceData.denyDefault,
	                resourceData.allowAccessToGroup, resourceData.denyAccessToGroup,
	                resourceData.allowAccessToUser, resourceData.denyAccessToUser
	            );
	        
	        // Cache for future use
	        rememberResource(pattern, inType, cachedResource);
	        if (debug) LOGGER.log(Level.FINEST, "HCI835D    cached resource for pattern: " + pattern);

	        // Get explicit access from group/user-specific rules
	        StringBuilder accessMatched = new StringBuilder();
	        String explicitAccess = getGrantedAccess(authUser.getUserName(), authUser.getDN(), authUser.getRoles(), 
	                                         cachedResource, accessMatched);
	        
	        if (explicitAccess == null) {
	        	// No explicit group/user rules for the user in this pattern
	        	
	        	if (datasetAccumulatePermissions) {
	        		// ACCUMULATE MODE: Save default as fallback, keep looking for explicit rules
	        		
	        		// Check if this pattern has a DENY default (UACC=NONE)
	        		String denyDefault = cachedResource.getDenyDefault();
	        		if (denyDefault != null && !denyDefault.isEmpty()) {
	        			// Save this as fallback only if we don't already have one
	        			if (resultDefaultPermission == null) {
	        				resultDefaultPermission = "DENY";
	        				resultDefaultResource = cachedResource;
	        				resultDefaultPattern = pattern;
	        				
	        				if (debug) {
	        					LOGGER.log(Level.FINEST, "HCI835D    No explicit rules for user in pattern: " + pattern);
	        					LOGGER.log(Level.FINEST, "HCI835D        Pattern has default DENY (UACC)");
	        					LOGGER.log(Level.FINEST, "HCI835D        Saved as fallback (will only apply if NO explicit rules found anywhere)");
	        				}
	        			} else if (!resultDefaultPermission.equals("DENY")) {
	        				if (debug) {
	        					LOGGER.log(Level.FINEST, "HCI835D    No explicit rules for user in pattern: " + pattern);
	        					LOGGER.log(Level.FINEST, "HCI835D        Pattern has default DENY (UACC)");
	        					LOGGER.log(Level.FINEST, "HCI835D        IGNORING: Already have better default: " + resultDefaultPermission);
	        				}
	        			}
	        			continue;
	        		}
	        		
	        		// Check if this pattern has an ALLOW default (UACC=UPDATE, etc.)
	        		String allowDefault = cachedResource.getAllowDefault();
	        		if (allowDefault != null && !allowDefault.isEmpty()) {
	        			// Parse all allowed permissions and keep the highest level
	        			String[] allowedPerms = allowDefault.split(",");
	        			for (String perm : allowedPerms) {
	        				perm = perm.trim();
	        				
	        				// Don't override DENY defaults
	        				if (resultDefaultPermission == null
	        						|| (!resultDefaultPermission.equals("DENY") && isHigherPermission(perm, resultDefaultPermission))) {
	        					resultDefaultPermission = perm;
	        					resultDefaultResource = cachedResource;
	        					resultDefaultPattern = pattern;
	        					
	        					if (debug) {
	        						LOGGER.log(Level.FINEST, "HCI835D    No explicit rules for user in pattern: " + pattern);
	        						LOGGER.log(Level.FINEST, "HCI835D        Pattern has default ALLOW (" + perm + ") (UACC)");
	        						LOGGER.log(Level.FINEST, "HCI835D        Saved as fallback (will only apply if NO explicit rules found anywhere)");
	        					}
	        				}
	        			}
	        			continue;
	        		}
	        		
	        		// Pattern has no explicit rules AND no defaults - continue to next pattern
	        		if (debug) {
	        			LOGGER.log(Level.FINEST, "HCI835D    No explicit rules for user in pattern: " + pattern);
	        			LOGGER.log(Level.FINEST, "HCI835D        Pattern has no defaults - skipping");
	        		}
	        	}
	        	
	        } else if (explicitAccess.equals("DENY")) {
	        	// DENY is final regardless of mode
	        	if (debug) {
	        		LOGGER.log(Level.FINEST, "HCI835D    *** EXPLICIT DENY in pattern: " + pattern);
	        		LOGGER.log(Level.FINEST, "HCI835D        " + accessMatched.toString());
	        		LOGGER.log(Level.FINEST, "HCI835D        RESULT: Access denied immediately (DENY overrides all)");
	        	}
	        	return null;
	        	
	        } else {
	        	// Explicit allow - handle based on accumulation mode
	        	if (datasetAccumulatePermissions) {
	        		// ACCUMULATE MODE: Always keep looking for more explicit rules, use highest permission
	        		foundExplicitAllowWithPermission = true;
	        		
	        		// Check if this permission is better (higher in RACF hierarchy)
	        		if (resultPermission == null || isHigherPermission(explicitAccess, resultPermission)) {
	        			resultPermission = explicitAccess;  // Update to higher permission
	        			resultResource = cachedResource;
	        			resultPattern = pattern;
	        			
	        			if (debug) {
	        				LOGGER.log(Level.FINEST, "HCI835D    *** EXPLICIT ALLOW (" + explicitAccess + ") in pattern: " + pattern);
	        				LOGGER.log(Level.FINEST, "HCI835D        " + accessMatched.toString());
	        				LOGGER.log(Level.FINEST, "HCI835D        WILL ACCUMULATE: Adding " + explicitAccess + " to permission list");
	        			}
	        			// NOTE: Continue loop to check if other patterns give even higher permissions
	        		} else {
	        			if (debug) {
	        				LOGGER.log(Level.FINEST, "HCI835D    *** EXPLICIT ALLOW (" + explicitAccess + ") in pattern: " + pattern);
	        				LOGGER.log(Level.FINEST, "HCI835D        " + accessMatched.toString());
	        				LOGGER.log(Level.FINEST, "HCI835D        Skipping: Already have higher permission (" + resultPermission + ") from pattern: " + resultPattern);
	        			}
	        			// Don't update resultPermission or resultResource - we already have better
	        		}
	        		
	        	} else {
	        		// NO ACCUMULATION MODE: stop at first match
	        		resultPermission = explicitAccess;
	        		resultResource = cachedResource;
	        		resultPattern = pattern;
	        		
	        		if (debug) {
	        			LOGGER.log(Level.FINEST, "HCI835D    *** EXPLICIT ALLOW (" + explicitAccess + ") in pattern: " + pattern);
	        			LOGGER.log(Level.FINEST, "HCI835D        " + accessMatched.toString());
	        			LOGGER.log(Level.FINEST, "HCI835D        WILL USE: First-match-wins mode - stopping here");
	        		}
	        		
	        		// Stop at first allow -- if we don't have enough permission then return authorization fail.
	        		break;
	        	}
	        }
	    }
	    
	    // Handle final decision based on mode and whether explicit allows were found
	    if (datasetAccumulatePermissions) {
	        // ACCUMULATE MODE: Use explicit allow if found, otherwise use best default
	        
	        if (!foundExplicitAllowWithPermission && resultDefaultPermission != null) {
	            // No explicit ALLOW rules found anywhere - use the best default we found
	            if (debug) {
	                LOGGER.log(Level.FINEST, "HCI835D    ");
	                LOGGER.log(Level.FINEST, "HCI835D    === FINAL DECISION ===");
	                LOGGER.log(Level.FINEST, "HCI835D    No explicit rules found in any pattern");
	                LOGGER.log(Level.FINEST, "HCI835D    Applying best default (UACC): " + resultDefaultPermission + " from pattern: " + resultDefaultPattern);
	            }
	            
	            // Use the default we found
	            resultPermission = resultDefaultPermission;
	            resultResource = resultDefaultResource;
	            resultPattern = resultDefaultPattern;
	            
	        } else if (foundExplicitAllowWithPermission && resultDefaultPermission != null) {
	            // Explicit allows found - IGNORE ALL DEFAULTS
	            if (debug) {
	                LOGGER.log(Level.FINEST, "HCI835D    ");
	                LOGGER.log(Level.FINEST, "HCI835D    === FINAL DECISION ===");
	                LOGGER.log(Level.FINEST, "HCI835D    Found explicit rules - IGNORING all defaults");
	                LOGGER.log(Level.FINEST, "HCI835D    (Defaults ignored even if they would grant higher access)");
	            }
	            // Use only the explicit resultPermission and resultResource (already set)
	        }
	        
	        if (resultResource != null && resultPermission != null) {
	            // Check if we found sufficient permission
		        if (match(desiredAccess, resultPermission)) {
			        if (debug) {
		                LOGGER.log(Level.FINEST, "HCI835D    RESULT: Granting " + resultPermission + " access from pattern: " + resultPattern);
		                LOGGER.log(Level.FINEST, "HCI835D    (Requested: " + desiredAccess + " - Permission sufficient)");
	                    LOGGER.log(Level.FINEST, "HCI835D    ");		
			        }
	                
	                // Cache the result under the requested resource name when no other pattern holds rules for it
	                if (!resultPattern.equals(resourceName) && resourceMap.size() == 1) {
	                    rememberResource(resourceName, inType, resultResource);
	                    if (debug) LOGGER.log(Level.FINEST, "HCI835D    cached result under resource name: " + resourceName);
	                }
	                
	                return resultResource;
		        } else if (resultPermission.equals("DENY")){
			        if (debug) {
		                LOGGER.log(Level.FINEST, "HCI835D    ");
		                LOGGER.log(Level.FINEST, "HCI835D    === FINAL DECISION ===");
		                LOGGER.log(Level.FINEST, "HCI835D    RESULT: Access DENIED by default (UACC) from pattern: " + resultPattern);
			            LOGGER.log(Level.FINEST, "HCI835D    ");		
					}
		            return null; //access denied by default
	    		} else {
	    			if (debug) {
	                    LOGGER.log(Level.FINEST, "HCI835D    RESULT: Permission " + resultPermission + " insufficient for requested access: " + desiredAccess);
	                    LOGGER.log(Level.FINEST, "HCI835D    ");
                    }

	                // Cache the result under the requested resource name for future lower permission checks
	                rememberResource(resourceName, inType, resultResource);
	                
	                if (debug) LOGGER.log(Level.FINEST, "HCI835D    cached result under resource name: " + resourceName + " (for future lower permission checks)");
	                return null; //insufficient permission
	    		} 
	        }
		} else {
	        // NO ACCUMULATION MODE: First-match-wins behavior
	        
	        if (resultResource != null && resultPermission != null) {
	        	if (match(desiredAccess, resultPermission)) {
		        	// Found sufficient permission - grant access
	                if (debug) {
	                    LOGGER.log(Level.FINEST, "HCI835D    RESULT: Granting " + resultPermission + " access from pattern: " + resultPattern);
	                    LOGGER.log(Level.FINEST, "HCI835D    (Requested: " + desiredAccess + " - Permission sufficient)");
	                    LOGGER.log(Level.FINEST, "HCI835D    ");
		            }
		            
		            // Cache the result under the requested resource name when no other pattern holds rules for it
		            if (!resultPattern.equals(resourceName) && resourceMap.size() == 1) {
		            	rememberResource(resourceName, inType, resultResource);
		            	if (debug) LOGGER.log(Level.FINEST, "HCI835D    cached result under resource name: " + resourceName);
		            }
		            
		            return resultResource;
	        	} else if (resultPermission.equals("DENY")){
	        		if (debug) {
	        			LOGGER.log(Level.FINEST, "HCI835D    ");
	                    LOGGER.log(Level.FINEST, "HCI835D    === FINAL DECISION ===");
	                    LOGGER.log(Level.FINEST, "HCI835D    RESULT: Access DENIED by default (UACC) from pattern: " + resultPattern);
	                    LOGGER.log(Level.FINEST, "HCI835D    ");
	        		}
	        		return null; //access denied by default
		    	} else {
		    		if (debug) {
		                LOGGER.log(Level.FINEST, "HCI835D    RESULT: Permission " + resultPermission + " insufficient for requested access: " + desiredAccess);
		                LOGGER.log(Level.FINEST, "HCI835D    ");
	                }
	                // Cache the result under the requested resource name for future lower permission checks
	                rememberResource(resourceName, inType, resultResource);
	                if (debug) LOGGER.log(Level.FINEST, "HCI835D    cached result under resource name: " + resourceName + " (for future lower permission checks)");
	                    return null; //insufficient permission
		    	}
	        }
	    }
	    
	    
	    // Fall back to cn=* if no pattern matched
	    if (debug) LOGGER.log(Level.FINEST, "HCI835D    no decisive rule found, checking fallback cn=*");

	    AuthorizedResource defaultResource = recallResource(wildcard, inType);
	    if (defaultResource == NOT_FOUND_RESOURCE) {
	    	return null;
	    } else if (defaultResource == null) {
	    	defaultResource = getResource(ctx, authUser, inType, wildcard);
	    	rememberResource(wildcard, inType, defaultResource);
	    }
	    
	    if (defaultResource != null) {
	        int success = isAccessAllowed(authUser.getUserName(), authUser.getDN(), authUser.getRoles(), desiredAccess, defaultResource);
	        if (success < 0) {
	            if (debug) LOGGER.log(Level.FINEST, "HCI835D    access DENIED by fallback cn=*");
	            return null;
	        } else if (success > 0) {
	            if (debug) LOGGER.log(Level.FINEST, "HCI835D    access ALLOWED by fallback cn=*");
	            // Cache under the requested resource name too, when no pattern holds rules for it
	            if (resourceMap.isEmpty()) {
	                rememberResource(resourceName, inType, defaultResource);
	                if (debug) LOGGER.log(Level.FINEST, "HCI835D    cached result under resource name: " + resourceName);
	            }
	            return defaultResource;
	        }
	    }
	    
	    if (debug) LOGGER.log(Level.FINEST, "HCI835D    no authorization found for " + resourceName);
	    return null;
	}
	
	/**
	 * Sequential search authorization for datasets.
	 * Used as fallback when multi-search cannot be used.
	 */
	private AuthorizedResource authorizeDatasetSequential(DirContext ctx, AuthenticatedUser authUser, 
	                                                       int inType, String resourceName, String desiredAccess) 
	        throws NamingException {
	    
	    if (debug) LOGGER.log(Level.FINEST, "HCI835D  authorizeDatasetSequential (fallback to original logic)");
	    
	    String curResourceName = resourceName;
	    
	    do {
	        AuthorizedResource resource = recallResource(curResourceName, inType);
				
	        if (resource == NOT_FOUND_RESOURCE) {
	            resource = null;
	        } else if (resource == null) {
	            resource = getResource(ctx, authUser, inType, curResourceName);						
	            rememberResource(curResourceName, inType, resource);
	        }
	        
	        if (resource != null) {
	            int success = isAccessAllowed(authUser.getUserName(), authUser.getDN(), authUser.getRoles(), desiredAccess, resource);
	            if (success < 0) {
	                return null;
	            } else if (success > 0) {
	                return resource;
	            } else if ((resource.getAllowDefault() != null && !resource.getAllowDefault().isEmpty())
	                    || (resource.getDenyDefault() != null && !resource.getDenyDefault().isEmpty())) {
	                // A default rule that does not grant the access is final, as in the directory path
	                return null;
	            }
	        }
	        
	        if (curResourceName.endsWith("."+wildcard)) {
	            curResourceName = curResourceName.substring(0, curResourceName.length() - 2 - wildcard.length());
	        }
	        int index = curResourceName.lastIndexOf('.');
	        if (index > 0) {
	            curResourceName = curResourceName.substring(0, index) + "." + wildcard;
	        } else {
	            if (curResourceName.equals(wildcard)) {
	                return null;
	            }
	            curResourceName = wildcard;
	        }
	    } while (true);
	}

	/**
	 * Returns the value of an attribute of a cached user, or null if the user is not cached.
	 */
	public String attribute(String userName, String attributeName){
	    // validate parameters
	    if(userName == null || attributeName == null ) {
	        return null; //invalid user or attribute name
	    }
	    
	    // find the user
	    AuthenticatedUser user = recallUser(userName, false);
	    if(user == null) {
	        return null; // User not cached
	    }
	    return user.getAttributeValue(attributeName);
	}
	/**
	 * Matches the requested access to the current access.. Eg if the current access
	 * is "execute" and the user/group wants "update" access, then return false.
	 * Desired access hierarchy: "execute", "read", "update", "control", "alter", "all"
	 * 
	 */
	private boolean match(String access, String rule) {
		if (access == null || rule == null) {
			return false;
		}
		if(rule.contains(access)) {
			return true;
		}else if(access.equals("execute")) {
			if(rule.contains("execute") || rule.contains("read") || rule.contains("update") || rule.contains("control") || rule.contains("alter") || rule.contains("all")) {
				return true;
			}
		}else if(access.equals("read")) {
			if(rule.contains("update") || rule.contains("control") || rule.contains("alter") || rule.contains("all")) {
				return true;
			}
		}else if(access.equals("update")) {
			if(rule.contains("control") || rule.contains("alter") || rule.contains("all")) {
				return true;
			}
		}else if(access.equals("control")) {
			if(rule.contains("alter") || rule.contains("all")) {
				return true;
			}
		}else if(access.equals("alter")) {
			if(rule.contains("all")) {
				return true;
			}
		}else if(access.equals("submit")) {
			if(rule.contains("all")) {
				return true;
			}
		}else if(access.equals("cancel")) {
			if(rule.contains("submit") || rule.contains("all")) {
				return true;
			}
		}else if(access.equals("restart")) {
			if(rule.contains("checkpoint") || rule.contains("all")) {
				//restarting means a job must be checkpointed before restart
				return true;
			}
		}else if(access.equals("checkpoint") || access.equals("restart")) {
			if(rule.contains("all")) {
				return true;
			}
		}else if(access.equals("view")) {
			if(rule.contains("all")) {
				return true;
			}
		}else if(access.equals("purge")) {
			if(rule.contains("all")) {
				return true;
			}
		}
	    return false;
		
	}
	
	/**
	 * Attempts to find a rule that will allow the user to access the resource. User rules
	 * take precedence over group rules, and no rule will cause users to fail
	 * @param userName - The user name, used for logging
	 * @param userDn   - The distinguished name of the user
	 * @param usersGroups - The user's groups
	 * @param access - The access the user is looking for
	 * @param resource - this resource containing the rules
	 * @return 0 if no rule found, -1 if denied, and 1 if allowed
	 */
		
	
	private int isAccessAllowed(final String userName, final String userDn, final List<String> usersGroups, final String access, final AuthorizedResource resource) {
		boolean allow = false;
		
		// Check for direct user rules first (highest precedence)
		String directUserAllow = null;
		String directUserDeny = null;
		if (userDn != null) {
			// Use direct lookup - AuthorizedResource compares DNs case-insensitively
			directUserAllow = resource.getAllowAccessToUser(userDn);
			directUserDeny = resource.getDenyAccessToUser(userDn);
			
			if (debug && (directUserAllow != null || directUserDeny != null)) {
				LOGGER.log(Level.FINEST, "HCI835D    Found direct user permissions for " + userName + " (allow: " + directUserAllow + ", deny: " + directUserDeny + ")");
			}
		}
		
		// Check for DENY first (DENY takes absolute precedence)
		if (directUserDeny != null && !directUserDeny.isEmpty() && match(access, directUserDeny)) {
			if (debug) LOGGER.log(Level.FINE, "HCI835D    Deny " + access + " by " + userName + " to " + 
				resourceTypes[resource.getResourceType()] + " " + resource.getResourceName() + 
				" because of direct user DENY permission");
			return -1; // DENY found, return immediately
		}
		
		// Check for ALLOW (direct user permissions)
		boolean directUserAllowed = false;
		if (directUserAllow != null && !directUserAllow.isEmpty() && match(access, directUserAllow)) {
			directUserAllowed = true;
			
			// Without accumulation, direct user permissions are final and groups are not checked
			if (!datasetAccumulatePermissions) {
				if (debug) LOGGER.log(Level.FINE, "HCI835D    Allow " + access + " by " + userName + " to " + 
					resourceTypes[resource.getResourceType()] + " " + resource.getResourceName() + 
					" because of direct user permission (group permissions ignored per RACF rules)");
				return 1; // Direct user ALLOW, return immediately
			} else {
				// ACCUMULATION: Continue to check group permissions and accumulate
				if (debug) LOGGER.log(Level.FINEST, "HCI835D    User " + userName + " has direct user permission for " + access + " - will accumulate with group permissions");
			}
		}
		
		boolean groupAllowed = false;
		boolean hasSpecificGroupRule = false;
		
		// NO ACCUMULATION: If user has direct rules (allow OR deny), don't check group rules
		boolean hasDirectUserRules = (directUserAllow != null && !directUserAllow.isEmpty()) 
		                             || (directUserDeny != null && !directUserDeny.isEmpty());
		
		if (!datasetAccumulatePermissions && hasDirectUserRules) {
			// User has direct user rules but direct allow didn't match
			if (debug) {
				LOGGER.log(Level.FINEST, "HCI835D    User " + userName + " has direct user rules - skipping group permission checks per RACF rules");
				LOGGER.log(Level.FINEST, "HCI835D    User " + userName + " direct rules do not grant " + access + " - access denied per RACF rules");
			}
			return -1; // Direct user rules take precedence - deny immediately
		}
		
		
		// Check for group rules
		if (usersGroups != null) {
			for (String group : usersGroups) {
				String denyRule = resource.getDenyAccessTo(group);
				String allowRule = resource.getAllowAccessTo(group);
				
				// Check if user is in a group with a specific rule (could be explicit DENY or explicit ALLOW)
				if ((denyRule != null && !denyRule.isEmpty()) || (allowRule != null && !allowRule.isEmpty())) {
					hasSpecificGroupRule = true;
				}
				
				
				// Check if group has DENY rule for this access (DENY takes precedence)
				if (match(access, denyRule)) {
					if (debug) LOGGER.log(Level.FINE, "HCI835D    Deny " + access + " by " + userName + " to " + 
						resourceTypes[resource.getResourceType()] + " " + resource.getResourceName() + 
						" because of rights denied to group " + group);
					return -1;
				}
				
				// Check if group has ALLOW rule for this access
				if (match(access, allowRule)) {
					groupAllowed = true;
					if (debug) LOGGER.log(Level.FINE, "HCI835D    Allow " + access + " by " + userName + " to " + 
						resourceTypes[resource.getResourceType()] + " " + resource.getResourceName() + 
						" because of rights given to group " + group);
				}
			}
		}
		
		// Final decision
		if (groupAllowed || directUserAllowed) {
			if (debug && directUserAllowed && groupAllowed) {
				LOGGER.log(Level.FINEST, "HCI835D    Allow " + access + " by " + userName + " - granted by both direct user permission and group membership");
			} else if (debug && directUserAllowed) {
				LOGGER.log(Level.FINEST, "HCI835D    Allow " + access + " by " + userName + " - granted by direct user permission");
			}
			allow = true;
		} else {
			// No ALLOW found from user or group rules
			boolean hasSpecificRule = hasSpecificGroupRule || hasDirectUserRules;
			
			// Check default rules
			if (!hasSpecificRule && match(access, resource.getDenyDefault())) {
				if (debug) LOGGER.log(Level.FINE, "HCI835D    Deny " + access + " by " + userName + " to " + 
					resourceTypes[resource.getResourceType()] + " " + resource.getResourceName() + 
					" because default rights on this resource");
				return -1;
			} else if (!hasSpecificRule && match(access, resource.getAllowDefault())) {
				if (debug) LOGGER.log(Level.FINEST, "HCI835D    Allow " + access + " by " + userName + " to " + 
					resourceTypes[resource.getResourceType()] + " " + resource.getResourceName() + 
					" because of default rights on this resource");
				allow = true;
			} else {
				// No rule, or user/groups have specific rules (but not for this access level) - default does not apply
				if (debug) {
					if (hasSpecificRule) {
						LOGGER.log(Level.FINEST, "HCI835D    User " + userName + 
							(hasDirectUserRules ? " has direct user rules" : "") +
							(hasSpecificGroupRule && hasDirectUserRules ? " and" : "") +
							(hasSpecificGroupRule ? " is in group(s) with specific rules" : "") +
							" for " + resourceTypes[resource.getResourceType()] + " " + resource.getResourceName() + 
							" - default (UACC) does not apply");
					} else {
						LOGGER.log(Level.FINEST, "HCI835D    No rule for " + access + " by " + userName + " to " + 
							resourceTypes[resource.getResourceType()] + " " + resource.getResourceName());
					}
				}
				allow = false;
			}
		}

		return(allow?1:0);
	}

	/**
	 * Determines the highest permission level that a user has for a given resource.
	 * This is used by dataset multi-search to accumulate permissions across
	 * user and group rules.
	 * 
	 * @param userName the username (for logging)
	 * @param userDn the user's distinguished name
	 * @param usersGroups list of groups the user belongs to
	 * @param resource the resource to check permissions for
	 * @param accessDetails optional StringBuilder to receive details about which rule granted the access
	 * @return "DENY", the highest permission granted, or null if there is none
	 */
	private String getGrantedAccess(final String userName, final String userDn, final List<String> usersGroups, 
	                                final AuthorizedResource resource, StringBuilder accessDetails) {
		String grantedAccess = null;
		boolean groupAllow = false;
		String directUserAllow = null;
		String directUserDeny = null;
		
		if (debug) {
			LOGGER.log(Level.FINEST, "HCI835D    getGrantedAccess: checking user DN: " + userDn);
			LOGGER.log(Level.FINEST, "HCI835D    getGrantedAccess: user has " + (usersGroups != null ? usersGroups.size() : 0) + " groups: " + 
			            (usersGroups != null ? String.join(", ", usersGroups) : "none"));
		}
		
		// Check for direct user rules first (highest precedence)
		if (userDn != null) {
			directUserAllow = resource.getAllowAccessToUser(userDn);
			directUserDeny = resource.getDenyAccessToUser(userDn);
			
			if (debug) {
				int allowMapSize = resource.getAllowAccessToUserMapSize();
				int denyMapSize = resource.getDenyAccessToUserMapSize();
				LOGGER.log(Level.FINEST, "HCI835D    getGrantedAccess: resource has " + allowMapSize + " user ALLOW entries");
				LOGGER.log(Level.FINEST, "HCI835D    getGrantedAccess: resource has " + denyMapSize + " user DENY entries");
				
				if (allowMapSize > 0) {
					for (String dnFromMap : resource.getAllowAccessToUserKeys()) {
						LOGGER.log(Level.FINEST, "HCI835D    getGrantedAccess:   ALLOW map contains DN: [" + dnFromMap + "]");
					}
				}
				if (denyMapSize > 0) {
					for (String dnFromMap : resource.getDenyAccessToUserKeys()) {
						LOGGER.log(Level.FINEST, "HCI835D    getGrantedAccess:   DENY map contains DN: [" + dnFromMap + "]");
					}
				}
				
				if (directUserAllow != null) {
					LOGGER.log(Level.FINEST, "HCI835D    getGrantedAccess: FOUND direct user ALLOW rights: " + directUserAllow);
				} else {
					LOGGER.log(Level.FINEST, "HCI835D    getGrantedAccess: NO direct user ALLOW rights found for DN: [" + userDn + "]");
				}
				
				if (directUserDeny != null) {
					LOGGER.log(Level.FINEST, "HCI835D    getGrantedAccess: FOUND direct user DENY rights: " + directUserDeny);
				}
			}
		}
		
		// Check DENY rules first (absolute precedence)
		if (directUserDeny != null && !directUserDeny.isEmpty()) {
			if (accessDetails != null) {
				accessDetails.append("Matched: User DN directly (DENY rule)");
			}
			if (debug) LOGGER.log(Level.FINEST, "HCI835D    getGrantedAccess: user " + userName + " has direct DENY rule - overriding all other permissions");
			return "DENY";
		}
		
		boolean hasDirectUserAllow = (directUserAllow != null && !directUserAllow.isEmpty());
		if (hasDirectUserAllow) {
			// We have direct user permissions - determine the highest level
			String[] perms = directUserAllow.split(",");
			for (String perm : perms) {
				perm = perm.trim();
				if (grantedAccess == null || isHigherPermission(perm, grantedAccess)) {
					grantedAccess = perm;
				}
			}
			
			// If NO accumulation mode, return immediately with just the direct permission
			if (!datasetAccumulatePermissions) {
				if (accessDetails != null) {
					accessDetails.append("Matched: User DN directly with permission: " + grantedAccess);
				}
				if (debug) LOGGER.log(Level.FINEST, "HCI835D    getGrantedAccess: user " + userName + " has direct user permission: " + grantedAccess + " (group permissions ignored per RACF rules)");
				return grantedAccess;
			}
			
			// For accumulation mode, continue to get group permissions
			if (debug) LOGGER.log(Level.FINEST, "HCI835D    getGrantedAccess: user " + userName + " has direct user permission: " + grantedAccess + " (will accumulate with groups)");
		}
		
		java.util.List<String> matchingGroups = new java.util.ArrayList<>();
		
		// Check group rules
		if (usersGroups != null) {
			for (String group : usersGroups) {
				String denyRule = resource.getDenyAccessTo(group);
				if (denyRule != null && !denyRule.isEmpty()) {
					if (accessDetails != null) {
						if (accessDetails.length() > 0) accessDetails.append("; ");
						accessDetails.append("Matched: User's group [" + group + "] (DENY rule)");
					}
					return "DENY"; // DENY from group - return immediately
				}
				
				String allowRule = resource.getAllowAccessTo(group);
				if (allowRule != null && !allowRule.isEmpty()) {
					groupAllow = true;
					matchingGroups.add(group);
					
					// This group grants access - get the highest permission from this group
					String[] perms = allowRule.split(",");
					for (String perm : perms) {
						perm = perm.trim();
						// Keep track of the highest permission level found so far
						if (grantedAccess == null || isHigherPermission(perm, grantedAccess)) {
							grantedAccess = perm;
						}
					}
				}
			}
		}
				
		// If no explicit allows found (neither direct user nor group)
		if (!groupAllow && !hasDirectUserAllow) {
			if (datasetAccumulatePermissions) {
				// ACCUMULATION MODE: Don't check defaults here - let the caller handle it
				if (debug) LOGGER.log(Level.FINEST, "HCI835D    getGrantedAccess: no explicit rules found, returning null in accumulation mode (defaults handled by caller)");
				return null;
			} else {
				// NO ACCUMULATION MODE: Check defaults immediately
				// Check DENY default (UACC=NONE at dataset level)
				String denyDefault = resource.getDenyDefault();
				if (denyDefault != null && !denyDefault.isEmpty()) {
					return "DENY"; // Default DENY
				}
				
				// Check ALLOW default (UACC=UPDATE, etc.)
				String allowDefault = resource.getAllowDefault();
				if (allowDefault != null && !allowDefault.isEmpty()) {
					// Parse and get the highest permission from defaults
					String[] perms = allowDefault.split(",");
					for (String perm : perms) {
						perm = perm.trim();
						if (grantedAccess == null || isHigherPermission(perm, grantedAccess)) {
							grantedAccess = perm;
						}
					}
				}
				return grantedAccess;
			}
		}
			
		// Build the accessDetails string based on what sources actually granted permission
		if (accessDetails != null) {
			if (hasDirectUserAllow && matchingGroups.isEmpty()) {
				// Only direct user permission matched
				accessDetails.append("Matched: User DN directly with permission: " + grantedAccess);
			} else if (!hasDirectUserAllow && matchingGroups.size() == 1) {
				// Only one group matched
				accessDetails.append("Matched: User's group [" + matchingGroups.get(0) + "] with permission: " + grantedAccess);
			} else if (!hasDirectUserAllow && matchingGroups.size() > 1) {
				// Multiple groups matched (accumulation)
				accessDetails.append("Matched: User's groups [" + String.join(", ", matchingGroups) + "] with highest permission: " + grantedAccess);
			} else if (hasDirectUserAllow && matchingGroups.size() > 0) {
				// Both direct user AND group permissions (accumulation)
				accessDetails.append("Matched: User DN and group(s) [" + String.join(", ", matchingGroups) + "] with highest permission: " + grantedAccess);
			}
		}
		
		if (debug && grantedAccess != null) {
			if (hasDirectUserAllow && groupAllow) {
				LOGGER.log(Level.FINEST, "HCI835D    getGrantedAccess: returning accumulated permission " + grantedAccess + " from direct user DN and group rules");
			} else if (hasDirectUserAllow) {
				LOGGER.log(Level.FINEST, "HCI835D    getGrantedAccess: returning permission " + grantedAccess + " from direct user DN");
			} else {
				LOGGER.log(Level.FINEST, "HCI835D    getGrantedAccess: returning permission " + grantedAccess + " from group rules");
			}
		}
		
		return grantedAccess;
	}
	
	/**
	 * Determines if permission1 is higher than permission2 in the RACF permission hierarchy.
	 * Hierarchy (lowest to highest): EXECUTE, READ, UPDATE, CONTROL, ALTER, ALL
	 * 
	 * @param perm1 first permission to compare
	 * @param perm2 second permission to compare
	 * @return true if perm1 is higher than perm2, false otherwise
	 */
	private boolean isHigherPermission(String perm1, String perm2) {
		if (perm1 == null || perm2 == null) {
			return perm1 != null;
		}
		
		int level1 = getPermissionLevel(perm1);
		int level2 = getPermissionLevel(perm2);
		
		return level1 > level2;
	}
	
	/**
	 * Gets the numeric level of a permission in the RACF permission hierarchy.
	 * Higher numbers represent higher permissions.
	 * 
	 * @param perm the permission to evaluate
	 * @return numeric level (6=ALL, 5=ALTER, 4=CONTROL, 3=UPDATE, 2=READ, 1=EXECUTE, 0=unknown/null)
	 */
	private int getPermissionLevel(String perm) {
		if (perm == null) return 0;
		
		perm = perm.toLowerCase().trim();
		
		if (perm.equals("all")) return 6;
		if (perm.equals("alter")) return 5;
		if (perm.equals("control")) return 4;
		if (perm.equals("update")) return 3;
		if (perm.equals("read")) return 2;
		if (perm.equals("execute")) return 1;
		
		return 0; // unknown permission
	}

	
	private AuthorizedResource getResource(DirContext dirCtx,
	                                       AuthenticatedUser inAuthUser,
	                                        int rType, 
	                                        String resourceName // IS CN name
	                                        ) throws NamingException {
	    if (resourceBaseFormat == null || resourceBase == null || resourceMemberAttribute == null || resourceRuleAttribute == null) {
	        if (debug) LOGGER.log(Level.FINEST,"HCI835D    authenticate cannot continue without configurations forrac.resourcebase, rac.resourcememberattribute and rac.resourceruleattribute");	      
            // Resources can't be found
            return null;
	    }
	    
		if (debug) { LOGGER.log(Level.FINEST,"HCI835D   getResource("+resourceName+")"); }

		AuthorizedResource resource = null;
		
		/**
		 * The allowAccessToGroup hash map contains a name of the group and the
		 * access rights it has over the resource
		 */
		Map<String, String> allowAccessToGroup = new HashMap<String, String>();

		/**
		 * The denyAccessToGroup hash map contains a name of the group and the
		 * access rights it has been denied over the resource.
		 */
		Map<String, String> denyAccessToGroup = new HashMap<String, String>();

		/**
		 * Default allowed rights for anyone without a specific rule.
		 */
		String allowDefault = null;

		/**
		 * Default denied rights for anyone without a specific rule.
		 */
		String denyDefault = null;
		
		/**
		 * Direct user permissions - highest precedence
		 */
		Map<String, String> allowAccessToUser = new HashMap<String, String>();
		Map<String, String> denyAccessToUser = new HashMap<String, String>();
			
		final String userDN = (inAuthUser != null)?inAuthUser.getDN():null;

		// Build the resource DN (for actual resource) with $0, $1 parameter substitution
		final String resourceDN = buildResourceDN(dirCtx, inAuthUser, rType, resourceName, true);

		String[] includeAttribs;
		if (resourceMemberAttribute != null && resourceRuleAttribute != null) {
			includeAttribs = new String[] {resourceMemberAttribute, resourceRuleAttribute};
		} else if (resourceMemberAttribute != null) {
			includeAttribs = new String[] {resourceMemberAttribute};
		} else {
			includeAttribs = null;
		}
		
		Attributes attributes = null;
		// Check if searching as user would be needed & possible:
		boolean resourceSearchAsUser = isResourceSearchAsUser() && userDN != null;
		try {
		    if (resourceSearchAsUser) {
                userCredentialsAdd(dirCtx, userDN, inAuthUser.getPassword());		    
		    }
	        
		    attributes = dirCtx.getAttributes(resourceDN	, includeAttribs);
		} catch (NamingException tne) {
		    if ( tne instanceof CommunicationException || tne instanceof ServiceUnavailableException) {
		        throw tne;
		    }
			// any other failure means the resource has no rules
		} finally {
            if (resourceSearchAsUser) {
                userCredentialsRemove(dirCtx);
            }
		}
		
		if (attributes == null || attributes.size() == 0) {
			// resource has no ACL. 
			if (debug) LOGGER.log(Level.FINEST,"HCI835D      no rule for this resource");
			LOGGER.log(Level.FINEST,"returning null. results object null or empty");
            return null;
		}
				
		/**
		 * Pick up the rules that apply to anyone that is not named
		 */
		String values[] = getAttributeValues(resourceRuleAttribute, attributes);
		if (values != null) {
			for (int nr = 0; nr < values.length; nr++) {
				/**
				 * We need to pick out the fact that there are allowed rights and list them
				 */
				String rule = values[nr].toLowerCase();
				if (rule.startsWith("allow:")) {
					if (allowDefault == null) {
						allowDefault = rule.substring(6);
					} else {
						allowDefault = allowDefault + "," + rule.substring(6);
					}
				}
				/**
				 * We also need to pick out the fact that there are denied rights and list those
				 * denied rights. This is all about UACC
				 */
					else if (rule.startsWith("deny:")) {
					if (denyDefault == null) {
						denyDefault = rule.substring(5);
					} else {
						denyDefault = denyDefault + "," + rule.substring(5);
					}
				}
			}
		}
			
		// Loop through each of the members and pick out the user and group rules
		values = getAttributeValues(resourceMemberAttribute, attributes);		
		
		if (debug && userDN != null) LOGGER.log(Level.FINEST,"HCI835D      checking for user DN: " + userDN);
		
		if(values !=null) {
			for(int nr = 0; nr < values.length; nr++) {
				if (debug) LOGGER.log(Level.FINEST,"HCI835D      processing member: " + values[nr]);
				
                String entityId = values[nr];
                String rule = null;
                
                // If the resourceRuleAttribute is specified, extract it by looking for ",resourceRuleAttribute=ruleString"
                // This parsing works with any structure: "DN,cp=rule", "attr1=val1,DN,cp=rule", etc.
                String separator = "," + resourceRuleAttribute + "=";
				int index = values[nr].toLowerCase().indexOf(separator.toLowerCase());
				if (index > 0) {  // Must be after position 0 (rule can't be at the very start)
                    entityId = values[nr].substring(0, index);
                    rule = values[nr].substring(index + separator.length());
                    if (debug) {
                        LOGGER.log(Level.FINEST,"HCI835D        extracted DN: " + entityId);
                        LOGGER.log(Level.FINEST,"HCI835D        extracted " + resourceRuleAttribute + ": " + rule);
                    }
                } else if (debug) {
                    LOGGER.log(Level.FINEST,"HCI835D        no " + resourceRuleAttribute + " found in member entry");
                }
                
                // Now determine if this entityId is a user DN by checking if it matches the userPattern AND has a rule
                boolean isUserDN = false;
                String groupName = null;
                
                // Check if the entity DN matches the configured userPattern
                // Convert the simple wildcard pattern to regex: {0} -> .+ (one or more chars)
		        if (userPattern != null && !userPattern.isEmpty() && rule != null) {
                    // Escape the pattern using simple replace
                    String regexPattern = userPattern;
                    regexPattern = regexPattern.replace("\\", "\\\\");  // Escape backslash first
                    regexPattern = regexPattern.replace(".", "\\.");    // Escape dots
                    regexPattern = regexPattern.replace("{0}", ".+");   // Replace {0} with wildcard
                    regexPattern = regexPattern.replace(",", "\\s*,\\s*"); // Allow whitespace around commas
				    try {
		                    isUserDN = entityId.matches("(?i)" + regexPattern); // Case-insensitive match
                        if (debug) {
                            if (isUserDN) {
						 LOGGER.log(Level.FINEST,"HCI835D        DN matches userPattern - treating as user DN");
                            } else {
						 LOGGER.log(Level.FINEST,"HCI835D        DN does not match userPattern - treating as group DN");
                            }
                        }
                    } catch (Exception e) {
                        // If regex compilation fails, fall back to treating it as a group DN
                        if (debug) {
					 LOGGER.log(Level.FINEST,"HCI835D        Failed to compile userPattern regex: " + e.getMessage());
                        }
                    }
                }
                
                // If it matches the user pattern, treat it as a direct user DN (don't extract group name)
                if (isUserDN) {
                    if (debug) LOGGER.log(Level.FINEST,"HCI835D        detected DIRECT USER DN: " + entityId);
                    
                    // Store direct user permissions
                    String allowRights = "";
                    String denyRights = "";
                    
                    // Parse rule to separate allow and deny rights (split by "/" for multiple attributes)
                    String[] ruleParts = rule.split("/");
                    for (String part : ruleParts) {
                        String[] ruleComponents = part.split(":");
                        if (ruleComponents.length == 2) {
                            if (ruleComponents[0].equalsIgnoreCase("allow")) {
                                if (!allowRights.isEmpty()) allowRights += ",";
                                allowRights += ruleComponents[1];
                            } else if (ruleComponents[0].equalsIgnoreCase("deny")) {
                                if (!denyRights.isEmpty()) denyRights += ",";
                                denyRights += ruleComponents[1];
                            }
                        }
                    }
                    
                    // Store in maps directly; AuthorizedResource compares DNs case-insensitively
                    if (!allowRights.isEmpty()) {
                        if (allowAccessToUser.get(entityId) != null) {
                            allowRights = allowAccessToUser.get(entityId) + "," + allowRights;
                        }
                        allowAccessToUser.put(entityId, allowRights.toLowerCase());
                        if (debug) LOGGER.log(Level.FINEST,"HCI835D        stored direct user allow: " + entityId + " -> " + allowRights);
                    }
                    if (!denyRights.isEmpty()) {
                        if (denyAccessToUser.get(entityId) != null) {
                            denyRights = denyAccessToUser.get(entityId) + "," + denyRights;
                        }
                        denyAccessToUser.put(entityId, denyRights.toLowerCase());
                        if (debug) LOGGER.log(Level.FINEST,"HCI835D        stored direct user deny: " + entityId + " -> " + denyRights);
                    }
                } else {
                    // Extract group name from the DN using roleName (e.g., "cn=GROUPNAME" -> groupName="GROUPNAME")
                    if (roleName != null && !roleName.isEmpty()) {
                        // Split by comma and find the attribute=value that matches roleName
                        String[] parts = entityId.split(",");
                        for (String part : parts) {
                            String[] keyValue = part.split("=");
                            if (keyValue.length == 2 && keyValue[0].trim().equalsIgnoreCase(roleName)) {
                                groupName = keyValue[1].trim();
                                if (debug) LOGGER.log(Level.FINEST,"HCI835D        extracted group name: " + groupName);
                                break;
                            }
                        }
                    }
                    
                    // If the group name was not found, fall back to parsing the whole member value
                    String groupRule = rule;

                    if (groupName == null && roleName != null && !roleName.isEmpty()) {
                        // Fallback: split by comma and look for roleName and resourceRuleAttribute as separate parts
                        String[] parts = values[nr].split(",");
                        for (String part : parts) {
                            String[] keyValue = part.split("=");
                            if (keyValue.length == 2) {
                                if (keyValue[0].equalsIgnoreCase(roleName)) {
                                    groupName = keyValue[1];
                                    if (groupRule != null) break;
                                } else if (keyValue[0].equalsIgnoreCase(resourceRuleAttribute)) {
                                    groupRule = keyValue[1];
                                    if (groupName != null) break;
                                }
                            }
                        }
                    } else if (groupName == null && roleBase != null && !roleBase.isEmpty()) {
                    }
                    
                    // Process as group rule
                    if (groupName != null && groupRule != null) {
                        String groupAllowRights = "";
                        String groupDenyRights = "";
                        
                        // Split by "/" for multiple attribute values (e.g., "allow:READ/allow:ALTER")
                        String[] ruleParts = groupRule.split("/");
                        for (String part : ruleParts) {
                            String[] rights = part.split(":");
                            if (rights.length == 2) {
                                if (rights[0].equalsIgnoreCase("allow")) {
                                    if (!groupAllowRights.isEmpty()) groupAllowRights += ",";
                                    groupAllowRights += rights[1];
                                } else if (rights[0].equalsIgnoreCase("deny")) {
                                    if (!groupDenyRights.isEmpty()) groupDenyRights += ",";
                                    groupDenyRights += rights[1];
                                }
                            }
                        }
                        
                        // Store the group rules
                        if (!groupAllowRights.isEmpty()) {
                            if(allowAccessToGroup.get(groupName) != null) {
                                groupAllowRights = allowAccessToGroup.get(groupName)+ "," + groupAllowRights;
                            }
                            allowAccessToGroup.put(groupName, groupAllowRights.toLowerCase());
                        }
                        if (!groupDenyRights.isEmpty()) {
                            if(denyAccessToGroup.get(groupName) != null) {
                                groupDenyRights = denyAccessToGroup.get(groupName) + "," + groupDenyRights;
                            }
                            denyAccessToGroup.put(groupName, groupDenyRights.toLowerCase());
                        }
                    }
                }
			}
		}
			
		if (debug) {
            /**
             * Dump all the resource rules to the log
             */
            for (final String tmpUserId : allowAccessToUser.keySet()) {
            	LOGGER.log(Level.FINEST,"HCI835D        direct user allow: " + tmpUserId + " -> " + allowAccessToUser.get(tmpUserId));
            }
            for (final String tmpUserId : denyAccessToUser.keySet()) {
            	LOGGER.log(Level.FINEST,"HCI835D        direct user deny: " + tmpUserId + " -> " + denyAccessToUser.get(tmpUserId));
            }
            for (final String groupValue : allowAccessToGroup.keySet()) {
            	LOGGER.log(Level.FINEST,"HCI835D        group allow rule: " + groupValue + " with right " + allowAccessToGroup.get(groupValue));
			}
            for (final String groupValue : denyAccessToGroup.keySet()) {
            	LOGGER.log(Level.FINEST,"HCI835D        group deny rule:" + groupValue + " to right " + denyAccessToGroup.get(groupValue));
			}
			if (allowDefault != null) {
				LOGGER.log(Level.FINEST,"HCI835D        default allow rule: " + allowDefault);
			}
			if (denyDefault != null) {
				LOGGER.log(Level.FINEST,"HCI835D        default deny rule: " + denyDefault);
			}
		}

			LOGGER.log(Level.FINEST,"create a new authorization resource and cache it");
           /**
             * Put the resource and the list of allowed groups in a resourceRights
             * object,
             */
            resource = new AuthorizedResource(
                rType,
                resourceName,        //e.g. Programs resource name
                userDN,              //the DN of the requesting user
                allowDefault,
                denyDefault, 
                allowAccessToGroup.isEmpty() ? null : allowAccessToGroup, 
                denyAccessToGroup.isEmpty() ? null : denyAccessToGroup,
                allowAccessToUser.isEmpty() ? null : allowAccessToUser,  //user permissions take precedence
                denyAccessToUser.isEmpty() ? null : denyAccessToUser);  //user deny permissions

		return resource;
	}
	
	/***
	 * This reads the entire set of resource groups and constructs their resource rights if there
	 * are any resources that are members of these groups.
	 * 
	 *
	 */
	private synchronized void cacheResourceGroups(DirContext ctx) throws NamingException {
		/*
		 * Double-check locking: check again after acquiring lock in case another thread
		 * already populated the global cache while we were waiting
		 */
		if (!resourceGroupsStale.get() && (globalCachedResources.estimatedSize() > 0 || cachedResources.estimatedSize()> 0)) {
			return; // Another thread already refreshed
		}
		
		if (debug) {
			LOGGER.log(Level.FINEST,"HCI835D Cache all Resource Groups");
		}
		
		// Check that all resource group settings are configured
		if (resourceGroupBaseFormat == null || resourceGroupBase == null ||
			resourceGroupName == null || resourceGroupMemberAttribute == null ||
			resourceGroupRuleAttribute == null) {
			if (debug) {
				LOGGER.log(Level.FINEST,"HCI835D resource groups missing some configuration settings -- ignoring resource groups");
			}
			return;
		}
		
		String resourceSearch = "(objectClass=*)";
		
		SearchControls cons = new SearchControls();
		cons.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		cons.setReturningAttributes(new String[] { resourceGroupName, resourceGroupRuleAttribute });

		NamingEnumeration groups = null;
		try {
			groups = ctx.search(resourceGroupBase, resourceSearch, cons);
		} catch (NamingException repe) {}

		if (groups == null || !groups.hasMoreElements()) {
			if (debug) {
				LOGGER.log(Level.FINEST,"HCI835D      no resource groups defined");
			}
			return;
		}
		
		try {
			while (groups.hasMore()) {
				SearchResult group = (SearchResult) groups.next();
				Attributes groupAttrs = group.getAttributes();
				if (groupAttrs == null) {
					continue;
				}
				
				String groupName = getAttributeValue(resourceGroupName,groupAttrs);
				/*
				 * This is the default rule for this group
				 */
				String groupRule = getAttributeValue(resourceGroupRuleAttribute,groupAttrs);
				String allowDefault = null;
				String denyDefault = null;
				/**
				 * Make sure that there is a default rule
				 */
				if (groupRule != null && groupRule.startsWith("allow:")) {
					allowDefault = groupRule.substring(6);
				} else if (groupRule != null && groupRule.startsWith("deny:")) {
					denyDefault = groupRule.substring(5);
				}

				/**
				 * Now we can loop through all the members of this resource group and assign
				 * each one of them to have the same default rule that the group has.
				 */
				List<String> members = getGroupMembers(groupName, ctx);
			
				if (debug) {
					LOGGER.log(Level.FINEST,"HCI835D      Resource Group '" + groupName + "' default access rule '" + ((groupRule == null) ? "<no default access rule>" : groupRule) + "' has members:");
				}

				/*
				 * Collect the group rights of the members that are groups rather than resources.
				 */
				Map<String, String> allowGroups = new HashMap<String, String>();
				Map<String, String> denyGroups = new HashMap<String, String>();
				members.stream()
						// Keep only the values that don't include any one of the resourceTypes
						.filter(member-> IntStream.range(0, resourceTypes.length).noneMatch(i-> member.contains(resourceTypes[i])))
						/*
						 * Parse out the groups that are included.
						 */
						.forEach(member-> {
							Map<String, String> group2rights =parseGroupMemberDN(member,new String[] {resourceName, resourceGroupRuleAttribute});
							String nestedGroupName = group2rights.get(resourceName.toLowerCase());
							String nestedGroupRule = group2rights.get(resourceGroupRuleAttribute.toLowerCase());
							if (nestedGroupName != null && nestedGroupRule != null) {
								if (nestedGroupRule.startsWith("allow:")) {
									allowGroups.put(
											nestedGroupName,
											nestedGroupRule.substring(6));

								} else if (nestedGroupRule.startsWith("deny:")) {
									denyGroups.put(
											nestedGroupName,
											nestedGroupRule.substring(5));
								}
								if (debug) {
									LOGGER.log(Level.FINEST,"HCI835D         group:    '" + nestedGroupName + "' has right '" + nestedGroupRule + "'");
								}

							}
						});

				/*
				 * Now have the two group rights and now need to loop through the members chosen
				 * for this group to see if they are resources.
				 */
				for (String member : members) {
					if (Arrays.stream(resourceTypes).anyMatch(resourceType->member.contains(resourceType))) {
						if (debug) {
							LOGGER.log(Level.FINEST,"HCI835D          resource: '" + member + "'");
						}
						int resourceType= IntStream.range(0, resourceTypes.length)
								.filter(i->member.contains(resourceTypes[i]))
								.findFirst()
								.getAsInt();
						
						String instructions = parseGroupMemberDN(member,new String[] {resourceName} ).get(resourceName.toLowerCase());
						
						/*
						 * We have found one of the resources referenced by this group
						 */
						if (instructions != null) {
							AuthorizedResource rr = new AuthorizedResource(resourceType, instructions, member, allowDefault, denyDefault, allowGroups, denyGroups,null,null);
							AuthorizedResource tmpRR= recallResource(instructions,resourceType);
	                        if(tmpRR !=  null) {
	                            rr = rr.mergeWith(tmpRR);
	                        }
	                        // A discrete profile for the resource overrides the resource group
	                        try {
	                            AuthorizedResource tmpRS=getResource(ctx,null /*no user context*/,resourceType, instructions);
	                            if(tmpRS !=  null) {
	                                rr = tmpRS;
	                                if (debug) {
	                                    LOGGER.log(Level.FINEST,"HCI835D      discrete profile found for '" + instructions + "', overrides resource group" );
	                                }
	                            }
	                        } catch (NamingException nex) {
	                            if (debug) {
	                                LOGGER.log(Level.FINEST,"HCI835D      partial results: " + nex);
	                            }
	                            return;
	                        }
							/*
							 * Store the resulting ACL permanently so that it outlives the normal cache expiry.
							 */
	                        
							rr.setPermanent();
							rememberResource(instructions, resourceType, rr);
							if (debug) {
								LOGGER.log(Level.FINEST,"HCI835D        Resulting ACL: '" + rr.toString());
							}
						}
					}
				}
			}
		} catch (PartialResultException pre) {
			if (debug) {
				LOGGER.log(Level.FINEST,"HCI835D      partial results: " + pre);
			}
		}
	}
	
    /**
     * Parses one member DN for the given component names and their associated values.
     * 
     * @param member the member DN
     * @param searchNames the component names to extract
     * @return map of lower-cased component name to value
     */
    private Map<String, String> parseGroupMemberDN(String member, String... searchNames) {
        // Pattern to parse comma and equal sign delimited
        return Stream.of(member).flatMap(commaSplitPtr::splitAsStream)
                .map(equalSignSplitPtr::split)
                .filter(array -> array.length == 2 && Arrays.stream(searchNames).anyMatch(attrName -> attrName.equalsIgnoreCase(array[0])))
                .collect(Collectors.toMap(kv -> kv[0].toLowerCase(), kv -> kv[1],
                        (v1, v2) -> String.format("%s,%s", v1, v2)));
    }
	
    /**
     * Reads the members of a resource group. If the member attribute cannot be read
     * directly, the members are read in ranges (e.g. member;range=0-999).
     * 
     * @return List of strings.
     */
    private List<String> getGroupMembers(String groupName, DirContext ctx) {
		
        String resourceGroupMembersAttrName = null;
        List<String> groupMembers = new ArrayList<String>();
        String filter_str = null;
		
        /*
         * Do a single search to see if resource group members exist under 'resourceGroupMemberAttribute'.
         * The group name is escaped because it is placed inside a search filter.
         */
        filter_str = String.format("(%s=%s)", resourceGroupName, groupName == null ? null : doRFC2254Encoding(groupName));
        resourceGroupMembersAttrName = resourceGroupMemberAttribute;
        try {       	
            SearchControls cons = new SearchControls();
            cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
            cons.setReturningAttributes( new String[] {resourceGroupMembersAttrName} );

            NamingEnumeration groups = ctx.search(resourceGroupBase, filter_str, cons);

            if ( groups != null && groups.hasMoreElements() ) {
                SearchResult entry = (SearchResult)groups.next();
                Attributes ruleAttrs = entry.getAttributes();
                Attribute attribrule = ruleAttrs.get(resourceGroupMembersAttrName);
                if ( attribrule == null || attribrule.size() <= 0 ) {
                    // Looks like the members must be read in ranges.
                    resourceGroupMembersAttrName = null;
                } else {
                    NamingEnumeration groupNames = attribrule.getAll();
                    // Get all the group memberships
                    while ( groupNames.hasMore() ) {
                        String entrymember = (String) groupNames.next();
                        groupMembers.add(entrymember);
                    }
                    return groupMembers;
                }
            } else {
                resourceGroupMembersAttrName = null;
            }
        } catch (Exception e) {
            resourceGroupMembersAttrName = null;
        }
		
        if (null == resourceGroupMembersAttrName) {
            // Try the range values, ie. member;range=0-999, member;range=1000-*, etc.
            boolean done = false;
            int range = 0;
            while ( !done ) {
                resourceGroupMembersAttrName = generateRangeString(range, false);
                try {
                    SearchControls rangeCons = new SearchControls();
                    rangeCons.setSearchScope(SearchControls.SUBTREE_SCOPE);
                    rangeCons.setReturningAttributes( new String[] {resourceGroupMembersAttrName} );
                    NamingEnumeration groups = ctx.search(resourceGroupBase, filter_str, rangeCons);
                    if ( groups != null && groups.hasMoreElements() ) {
                        NamingEnumeration[] groupNames = new NamingEnumeration[1];
                        SearchResult entry = (SearchResult)groups.next();
                        Attributes ruleAttrs = entry.getAttributes();
                        Attribute attribrule = ruleAttrs.get(resourceGroupMembersAttrName);
                        if ( null == attribrule ) {
                            // The server returned the final range (ending in '*')
                            resourceGroupMembersAttrName = generateRangeString(range, true);

                            attribrule = ruleAttrs.get(resourceGroupMembersAttrName);
                            groupNames[0] = attribrule.getAll();
                            done = true;
                        } else {
                            groupNames[0] = attribrule.getAll();
                        }
                        for ( int i = 0; i < groupNames.length; i++ ) {
                            while ( groupNames[i].hasMore() ) {
                                String entrymember = (String) groupNames[i].next();
                                groupMembers.add(entrymember);
                            }
                        }
                        range++;
                    } else {
                        done = true;
                    }
		    
                } catch ( Exception e ) {
                    done = true;
                }
            }
        }
        return groupMembers;
    }

    private String generateRangeString(int range, boolean lastRange) {
        return String.format("%s;range=%s-%s", resourceGroupMemberAttribute, (range*groupMembersRangeSize), (lastRange ? "*" : Integer.valueOf((range+1)*groupMembersRangeSize-1)));
    }

    public static boolean isExpired(int cacheTime, Instant date) {
        if (cacheTime <= 0) {
            return true;
        }
        return date.plus(Duration.ofMinutes(cacheTime)).isBefore(Instant.now());
    }
    /**
     * Evict a single user from the global cache.
     * This removes the user from global cache but preserves all resources.
     * 
     * @param userName the username to evict from cache
     */
    protected synchronized void evictUser(String userName) {
        // Only perform eviction if global caching is enabled
        if (!cachingEnabled()) {
            if (debug) {
                LOGGER.log(Level.INFO, "HCI835I evictUser() skipped - global caching disabled (cacheSize=" + cacheSize + ", cacheTime=" + cacheTime + ")");
            }
            return;
        }
        
        if (userName == null || userName.trim().isEmpty()) {
            if (debug) {
                LOGGER.log(Level.INFO, "HCI835I evictUser() skipped - invalid username provided");
            }
            return;
        }
        
        String upperUserName = userName.toUpperCase().trim();
        
        // Remove user from global cache only
        AuthenticatedUser removedUser = globalCachedUsers.asMap().remove(upperUserName);
        
        if (debug) {
            String status = (removedUser != null) ? "removed from global cache" : "not found in global cache";
            LOGGER.log(Level.INFO, "HCI835I User '" + upperUserName + "' " + status);
        }
    }
    
    /**
     * Evict all users from the caches.
     * This clears the global and local user and resource caches and the permanent resources,
     * and marks the resource groups for reload.
     * 
     * NOTE: This only works if global caching is enabled (cacheSize > 0 and cacheTime > 0).
     */
    protected synchronized void evictAllUsers() {
        // Check if global caching is enabled before attempting eviction
        if (!cachingEnabled()) {
            if (debug) {
                LOGGER.log(Level.INFO, "HCI835I evictAllUsers() skipped - global caching is disabled (cacheSize=" + cacheSize + ", cacheTime=" + cacheTime + ")");
            }
            return; // Global caching is disabled, nothing to evict
        }
        
        // Set the isEvicting flag to bypass cache during eviction
        isEvicting.set(true);
        
        if (debug) {
            LOGGER.log(Level.INFO, "HCI835I evictAllUsers() started - cache bypass enabled");
        }
        
        try {
            // Invalidate the global user cache
            long userCount = globalCachedUsers.estimatedSize();
        globalCachedUsers.invalidateAll();
            
            if (debug) {
                LOGGER.log(Level.INFO, "HCI835I Global user cache cleared via evictAllUsers() - " + userCount + " entries removed");
            }
            
            // Clear the resource caches and the local user cache
            // They reload on-demand via authorize()
            long resourceCount = globalCachedResources.estimatedSize();
            globalCachedResources.invalidateAll();
            cachedUsers.invalidateAll();
            cachedResources.invalidateAll();
            long permanentCount = permanentResources.size();
            permanentResources.clear();
            // Signal that resource groups need refresh - synchronized method will handle this
            resourceGroupsStale.set(true);
            
            if (debug) {
                LOGGER.log(Level.INFO, "HCI835I All caches cleared via evictAllUsers() - " + resourceCount + " global resources, " + permanentCount + " permanent resources cleared (will reload from LDAP on next authorize)");
            }
        } finally {
            // Always reset the flag, even if exception occurs
            isEvicting.set(false);
            
            if (debug) {
                LOGGER.log(Level.INFO, "HCI835I evictAllUsers() completed - cache bypass disabled");
            }
        }
    }
    
    public static void release() {
		try {
			DirContext ctx = contextThreadLocal.get();
			if (ctx != null) {
				ctx.close();
			}
		} catch (Exception e) {
			// ignore close failures
		} finally {
			contextThreadLocal.remove();
		}
	}
    
    /**
     * JMX MBean interface for Caffeine cache statistics.
     * Exposes cache metrics through JMX for monitoring and management.
     */
    public interface CaffeineCacheStatsMBean {
        long getSize();
        long getHitCount();
        long getMissCount();
        double getHitRate();
        long getEvictionCount();
        long getLoadSuccessCount();
        long getLoadFailureCount();
        double getAverageLoadPenalty();
    }
    
    /**
     * JMX Cache Statistics for Caffeine caches.
     * Provides metrics for cache monitoring and debugging.
     */
    private static class CaffeineCacheStats implements CaffeineCacheStatsMBean {
        private final Cache<?, ?> cache;
        private final String cacheName;
        
        public CaffeineCacheStats(Cache<?, ?> cache, String cacheName) {
            this.cache = cache;
            this.cacheName = cacheName;
        }
        
        public long getSize() {
            return cache.estimatedSize();
        }
        
        public long getHitCount() {
            return cache.stats().hitCount();
        }
        
        public long getMissCount() {
            return cache.stats().missCount();
        }
        
        public double getHitRate() {
            return cache.stats().hitRate();
        }
        
        public long getEvictionCount() {
            return cache.stats().evictionCount();
        }
        
        public long getLoadSuccessCount() {
            return cache.stats().loadSuccessCount();
        }
        
        public long getLoadFailureCount() {
            return cache.stats().loadFailureCount();
        }
        
        public double getAverageLoadPenalty() {
            return cache.stats().averageLoadPenalty();
        }
        
        @Override
        public String toString() {
            return "CaffeineCacheStats{" + cacheName + "}";
        }
    }
    
    /**
     * Register all cache MBeans with the platform MBean server for JMX monitoring.
     * Called during initialization to expose cache statistics through JMX.
     */
    private void registerCacheMBeans() {
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            
            // Global Users Cache
            ObjectName globalUsersName = new ObjectName("com.welbenex.rac:type=Cache,name=GlobalUsers");
            CaffeineCacheStats globalUsersStats = new CaffeineCacheStats(globalCachedUsers, "GlobalUsers");
            server.registerMBean(globalUsersStats, globalUsersName);
            registeredMBeans.add(globalUsersName);
            
            // Global Resources Cache
            ObjectName globalResourcesName = new ObjectName("com.welbenex.rac:type=Cache,name=GlobalResources");
            CaffeineCacheStats globalResourcesStats = new CaffeineCacheStats(globalCachedResources, "GlobalResources");
            server.registerMBean(globalResourcesStats, globalResourcesName);
            registeredMBeans.add(globalResourcesName);
            
            // Local Users Cache
            ObjectName localUsersName = new ObjectName("com.welbenex.rac:type=Cache,name=LocalUsers");
            CaffeineCacheStats localUsersStats = new CaffeineCacheStats(cachedUsers, "LocalUsers");
            server.registerMBean(localUsersStats, localUsersName);
            registeredMBeans.add(localUsersName);
            
            // Local Resources Cache
            ObjectName localResourcesName = new ObjectName("com.welbenex.rac:type=Cache,name=LocalResources");
            CaffeineCacheStats localResourcesStats = new CaffeineCacheStats(cachedResources, "LocalResources");
            server.registerMBean(localResourcesStats, localResourcesName);
            registeredMBeans.add(localResourcesName);
            
            LOGGER.log(Level.INFO, "HCI835I Registered " + registeredMBeans.size() + " cache MBeans for JMX monitoring");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "HCI838E Failed to register cache MBeans for JMX: " + e.getMessage(), e);
        }
    }
    
    /**
     * Unregister all cache MBeans from the platform MBean server.
     * Called during shutdown to clean up JMX resources.
     */
    private void unregisterCacheMBeans() {
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            for (ObjectName mbeanName : registeredMBeans) {
                try {
                    if (server.isRegistered(mbeanName)) {
                        server.unregisterMBean(mbeanName);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "HCI836W Failed to unregister MBean: " + mbeanName, e);
                }
            }
            registeredMBeans.clear();
            LOGGER.log(Level.INFO, "HCI835I Unregistered cache MBeans");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "HCI836W Error during MBean cleanup: " + e.getMessage(), e);
        }
    }
    
	protected static class AuthenticatedUser {
	    private static final AtomicLong lastUsedCounter = new AtomicLong(1);
		private final String username;
		private final String dn;
		private final String password;
		private final CopyOnWriteArrayList<String> roles;
		private final String userRoleId;
		private final Instant checkedDate;
		private final java.util.concurrent.atomic.AtomicReference<Attributes> attrs;
	    private final AtomicLong lru;
		
		/**
		 * Authenticated user holder object.
		 * This is the return object for <code>authenticate()</code>
		 */
		public AuthenticatedUser(String user, String dn, String password, List<String> roles, String attr, Attributes attrs) {
			this.username = user;
			this.dn = dn;
			this.password = password;
			this.roles = new CopyOnWriteArrayList<String>();
			if(roles != null) {
			    this.roles.addAll(roles);
			}
			this.userRoleId = attr;
			this.checkedDate = Instant.now();
			this.attrs = new AtomicReference<>(attrs);
			this.lru = new AtomicLong(0);
		}
		
		/**
		 * Get the user's attributes
		 * @return
		 */
		public synchronized Attributes getAttributes() {
		    return attrs.get();
		}
		
        public synchronized void mergeAttributes(Attributes input) {
            if (input == null) {
                return;
            }
            synchronized (attrs) {
                Attributes existingAttrs = attrs.get();
                if (existingAttrs == null) {
                    attrs.set(input);
                    return;
                }

                Attributes merged = (Attributes) existingAttrs.clone();
                try {
                    NamingEnumeration<?> enumNode = input.getAll();
                    while (enumNode.hasMore()) {
                        Attribute input_attr = (Attribute) enumNode.next();
                        Attribute merged_attr = merged.get(input_attr.getID());

                        if (merged_attr == null) {
                            merged.put(input_attr);
                        }
                    }
                    attrs.set(merged);
                } catch (NamingException e) {
                    LOGGER.log(Level.WARNING, "HCI837W",
                            "Error merging attributes: " + e.getMessage());
                }
            }
        }		

		public synchronized void mergeRoles(List<String> additionalRoles) {
			if (additionalRoles == null || additionalRoles.isEmpty()) {
				return;	
			}
			synchronized(roles) {
				for (String role: additionalRoles) {
					if (!roles.contains(role)) {					
						roles.add(role);
					}
				}
			}
		}

		@Override
		public synchronized String toString() {
			StringBuilder buf = new StringBuilder();
			if (this.dn == null) {
				buf.append("Non-Authenticated user '").append(username);
			} else {
				buf.append("Authenticated user '").append(username).append("' in groups ");
			}

			// List out the group sets that this user belongs to
			for (String s : roles) {
				buf.append("'").append(s).append("' ");
			}
			return buf.toString();
		}

		public synchronized String getUserName() {
			return username;
		}
		
    	public synchronized boolean isAuthenticated() {
    		return this.dn != null;
    	}
		
		/**
		 * user's DN
		 */
		public synchronized String getDN() {
			return dn;
		}

		/**
		 * The password
		 * @return
		 */
		public synchronized String getPassword() {
			return password;
		}

		/**
		 * The user's role set or groups
		 */
		public synchronized List<String> getRoles() {
			return Collections.unmodifiableList(roles);
		}

		public synchronized String getUserRoleId() {
			return userRoleId;
		}

		public synchronized Instant getCheckedDate() {
			return Instant.from(checkedDate);
		}
		
        /**
         * LRU
         * @return the last-used counter value
         */
        public synchronized long getLastUsed() {
            return lru.get();
        }
        
        public synchronized void hasBeenUsed() {
            lru.set(lastUsedCounter.getAndIncrement());
        }
        
        public synchronized boolean isExpired(int cacheTime) {
            return RACLookup.isExpired(cacheTime,checkedDate);
        }
        
        /**
         * Get a specific attribute value by name
         * @param attributeName The name of the attribute to retrieve
         * @return The attribute value as a String, or null if not found or attributes not set
         */
        public synchronized String getAttributeValue(String attributeName) {
            Attributes currentAttrs = attrs.get();
            if (currentAttrs == null) {
                return null;
            }
            try {
                Attribute attr = currentAttrs.get(attributeName);
                if (attr == null) {
                    return null;
                }
                Object value = attr.get();
                return value == null ? null : value.toString();
            } catch (NamingException e) {
                return null;
            }
        }
	}
	
    /**
     * The AuthorizedResource object is an authorization entity item with all the rules that stay with it
     */
    protected static class AuthorizedResource {
        private static final AtomicLong lastUsedCounter = new AtomicLong(1);
        /**
         * Type of resource
         */
        private final int resourceType;
        /**
         * Name of the resource stored in the cache
         */
        private final String resourceName;
        /**
         * Distinguished name associated with the resource. 
         */
        private final String dn;
        /**
         * Default allowed rights
         */
        final private String allowDefault;
        /**
         * Default denied rights
         */
        final private String denyDefault;
        /**
         * This member stores the group permissions for all group members. 
         */
        final private Map<String, String> allowAccessToGroup;
        /**
         * Deny list for groups
         */
        final private Map<String, String> denyAccessToGroup;
        /**
         * This member stores the access rights for users that have direct user rights over the resource
         */
        final private Map<String, String> allowAccessToUser;
        /**
         * Deny list for users
         */
        final private Map<String, String> denyAccessToUser;
        /**
         * Instant this was created
         */
        final private Instant checkedInstant;
        /**
         * Permanency of this resource will be true if this is taken from a resource group.
         * This allows the persistence of the resource beyond the normal cache expiry.
         */
        final private java.util.concurrent.atomic.AtomicBoolean permanent;
        /**
         * LRU.
         */
        private final AtomicLong lru;
        
    	/**
    	 * The AuthorizedResource object is an authorization entity item with all the rules that stay with it.
    	 * All of the parameters provide the immutable properties of the object.
    	 *
    	 * @param resourceType int type
    	 * @param resourceName string
    	 * @param dn string
    	 * @param allowDefault string
    	 * @param denyDefault string
    	 * @param allowAccessToGroup
    	 * @param denyAccessToGroup
    	 * @param allowAccessToUser
    	 * @param denyAccessToUser
    	 */
        public AuthorizedResource(
            int resourceType,
            final String resourceName, 
            final String dn, 
            final String allowDefault, 
            final String denyDefault, 
            final Map<String,String> allowAccessToGroup,  
            final Map<String,String> denyAccessToGroup,  
            final Map<String,String> allowAccessToUser,
            final Map<String,String> denyAccessToUser
            ) {
            this.resourceType = resourceType;
        	this.resourceName = resourceName;
        	this.dn = dn;
        	this.allowDefault = allowDefault;
        	this.denyDefault = denyDefault;
        	this.allowAccessToGroup = allowAccessToGroup != null ? Collections.unmodifiableMap(new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER) {
        		{
        			putAll(allowAccessToGroup);
    			}}) : Collections.emptyMap();
        	this.denyAccessToGroup = denyAccessToGroup != null ? Collections.unmodifiableMap(new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER) {
                {
                	putAll(denyAccessToGroup);
                }}) : Collections.emptyMap();
            this.allowAccessToUser = allowAccessToUser == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(allowAccessToUser));
            this.denyAccessToUser = denyAccessToUser == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(denyAccessToUser));
            /**
             * Record the creation time so you know if this expired or not
             */
        	this.checkedInstant = Instant.now();
        	this.permanent = new AtomicBoolean(false);
            /**
             * This is an LRU counter, incremented whenever the resource is used
             */
            lru = new AtomicLong(lastUsedCounter.getAndIncrement());
		}
        /**
         * @return int type
         */
        public synchronized int getResourceType() {
        	return this.resourceType;
        }

        /**
         * @return String
         */
        public synchronized String getResourceName() {
        	return this.resourceName;
        }
        /**
         * @return String
         */
        public synchronized String getDN() {
        	return this.dn;
        }
        /**
         * @return access allowed value if found else null
         */
        public synchronized String getAllowAccessTo(String name) {
        	return this.allowAccessToGroup.get(name);
        }

        /**
         * @return access denied value if found else null
         */
        public synchronized String getDenyAccessTo(String name) {
        	return this.denyAccessToGroup.get(name);
        }
        /**
         * @return default allow rule if found, else null
         */
        public synchronized String getAllowDefault() {
        	return this.allowDefault;
        }
        /**
         * @return default deny rule if found, else null
         */
        public synchronized String getDenyDefault() {
        	return this.denyDefault;
        }
        
        /**
         * Get the allow access for a specific user DN.
         * @param userDn the user's distinguished name
         * @return the allow access string if found, null otherwise
         */
        public synchronized String getAllowAccessToUser(String userDn) {
            if (userDn == null) {
                return null;
            }
            // Case-insensitive lookup of the DN
            for (Map.Entry<String, String> entry : allowAccessToUser.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(userDn)) {
                    return entry.getValue();
                }
            }
            return null;
        }
        
        /**
         * Get the deny access for a specific user DN.
         * @param userDn the user's distinguished name
         * @return the deny access string if found, null otherwise
         */
        public synchronized String getDenyAccessToUser(String userDn) {
            if (userDn == null) {
                return null;
            }
            // Case-insensitive lookup of the DN
            for (Map.Entry<String, String> entry : denyAccessToUser.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(userDn)) {
                    return entry.getValue();
                }
            }
            return null;
        }
        
        /**
         * Get the number of direct user allow entries in the resource.
         * @return the number of entries in allowAccessToUser map
         */
        public synchronized int getAllowAccessToUserMapSize() {
            return allowAccessToUser.size();
        }
        
        /**
         * Get the number of direct user deny entries in the resource.
         * @return the number of entries in denyAccessToUser map
         */
        public synchronized int getDenyAccessToUserMapSize() {
            return denyAccessToUser.size();
        }
        
        /**
         * Get the keys of all user allow entries.
         * @return the key set of allowAccessToUser map
         */
        public synchronized java.util.Set<String> getAllowAccessToUserKeys() {
            return allowAccessToUser.keySet();
        }
        
        /**
         * Get the keys of all user deny entries.
         * @return the key set of denyAccessToUser map
         */
        public synchronized java.util.Set<String> getDenyAccessToUserKeys() {
            return denyAccessToUser.keySet();
        }
        

        /**
         * get the creation instant of this object.
         * @return Instant
         */
        public synchronized Instant getCheckedInstant() {
            return this.checkedInstant;
        }
        
        /**
         * LRU
         * @return the last-used counter value
         */
        public synchronized long getLastUsed() {
            return lru.get();
        }
        
        public synchronized void hasBeenUsed() {
            lru.set(lastUsedCounter.getAndIncrement());
        }
        
        public synchronized boolean isPermanent() {
        	return permanent.get();
        }
        
        public synchronized void setPermanent() {
        	permanent.set(true);
        }
        
        public synchronized boolean isExpired(int cacheTime) {
        	if (permanent.get()) {
        		return false;
        	}
            return RACLookup.isExpired(cacheTime,checkedInstant);
        }
        public synchronized AuthorizedResource mergeWith(AuthorizedResource other) {
			if (other == null || !Objects.equals(this.dn, other.dn)) {
				return this;
			}
			final String mergedAllowDefault = this.allowDefault != null ? this.allowDefault : other.allowDefault;
			final String mergedDenyDefault = this.denyDefault != null ? this.denyDefault : other.denyDefault;
			final Map<String, String> mergedAllowAccessToGroup = new HashMap<>(this.allowAccessToGroup);
			mergedAllowAccessToGroup.putAll(other.allowAccessToGroup);
			final Map<String, String> mergedDenyAccessToGroup = new HashMap<>(this.denyAccessToGroup);
			mergedDenyAccessToGroup.putAll(other.denyAccessToGroup);
			final Map<String, String> mergedAllowAccessToUser = new HashMap<>(this.allowAccessToUser);
			mergedAllowAccessToUser.putAll(other.allowAccessToUser);
			final Map<String, String> mergedDenyAccessToUser = new HashMap<>(this.denyAccessToUser);
			mergedDenyAccessToUser.putAll(other.denyAccessToUser);
			AuthorizedResource merged = new AuthorizedResource(this.resourceType, this.resourceName, this.dn, mergedAllowDefault,
					mergedDenyDefault, mergedAllowAccessToGroup, mergedDenyAccessToGroup, mergedAllowAccessToUser, mergedDenyAccessToUser);
			if (this.isPermanent() || other.isPermanent()) {
				merged.setPermanent();
			}
			return merged;
        }
		@Override
        public synchronized String toString() {
    		StringBuilder buf = new StringBuilder();
    		buf.append("Authorized resource '").append(this.resourceName).append("'");
    		if (allowDefault != null) {
    			buf.append(", allow default='").append(allowDefault).append("'");
    		}

    		if (denyDefault != null) {
    			buf.append(", deny default='").append(denyDefault).append("'");
    		}
    		if (!allowAccessToGroup.isEmpty()) {
    			buf.append("; allow access to groups ");
    			allowAccessToGroup.forEach((group,allow)->buf.append(" ").append(group).append("='").append(allow).append("'"));
    		}
    		if (!denyAccessToGroup.isEmpty()) {
    			buf.append("; deny access to groups ");
    			denyAccessToGroup.forEach((group,deny)->buf.append(" ").append(group).append("='").append(deny).append("'"));
    		}
    		return buf.toString();
        }
	}

}
