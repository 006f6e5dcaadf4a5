/*
 * Holds process-wide state behind one instance made by createSingleton: a main Handler, a
 * four-thread pool, the "HPFlow" preferences, and the managers the rest of the app fetches. Static
 * fields carry the server URLs. setProductionServers reads the stored region choice and rebuilds
 * the production URLs, then setServerIndex copies the chosen test or production pair into
 * CMS_SERVER and SSO_SERVER. Until that happens both hold "None". The database-backed managers
 * come from initializeDb, which the constructor calls. resetDBInitialized lets a later
 * initializeDb build them again.
 */
package com.hp.hpflow;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.hp.hpflow.authenticator.AuthenticationManager;
import com.hp.hpflow.repository.DatabaseManagerHelper;
import com.hp.hpflow.server.SessionManager;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AppContext {
    /**
     * Index values for setServerIndex: 0 and 1 pick the test pairs, 2 production, and -1 means no
     * choice, which setServerIndex ignores.
     */
    private static final int NO_SERVER = -1;
    private static final int TEST1_SERVER = 0;
    private static final int TEST2_SERVER = 1;
    private static final int PROD_SERVER = 2;
    /**
     * Region values stored under SERVER_CHOSEN. They are separate from the server indices above,
     * even though 0 and 1 overlap.
     */
    public static int SERVER_US = 0;
    public static int SERVER_UK = 1;
    /**
     * Preference keys: whether a region has been chosen, and which one.
     */
    public static String SERVER_CHOICE_MADE = "SERVER_CHOICE_MADE";
    public static String SERVER_CHOSEN = "SERVER_CHOSEN";
    public static final boolean PROD_BUILD = true;
    public static final boolean DEBUG = false;
    static final ALog log = new ALog("AppContext", false);
    /**
     * Stays NO_SERVER until setServerIndex receives any other value.
     */
    private static int SERVER_INDEX = NO_SERVER;
    public static String FOLDER = "folder";
    public static String DOCUMENT = "document";
    public static String ROOT = "root";
    public static String SERVER_BASE = "";
    public static String SERVER_BASE_US = "https://www.cms-us.example/";
    public static String SERVER_BASE_UK = "https://www.cms-uk.example/";
    public static String CMS_SERVER_TEST1 = "https://cms-test1.qa.cms-us.example/api/v2";
    public static String SSO_SERVER_TEST1 = "https://sso-test1.qa.cms-us.example/authn/login/unamepwd";
    public static String CMS_SERVER_TEST2 = "https://cms-test2.qa.cms-us.example/api/v2";
    public static String SSO_SERVER_TEST2 = "https://sso-test2.qa.cms-us.example/authn/login/unamepwd";
    /**
     * SERVER_BASE is empty when the class loads, so these start as the bare relative paths.
     * setProductionServers overwrites them with region-based absolute URLs.
     */
    public static String CMS_SERVER_PROD = SERVER_BASE + "api/v2";
    public static String SSO_SERVER_PROD = SERVER_BASE + "authn/login/unamepwd?tokenName=X-SSO-Token";
    /**
     * Placeholders until setServerIndex copies in a real pair.
     */
    public static String CMS_SERVER = "None";
    public static String SSO_SERVER = "None";
    public static String API_USERS_ME = "/users/me";
    /**
     * Path templates whose %s takes a folder or document id through String.format.
     * API_DOCUMENT_CONTENT takes two values.
     */
    public static String API_SUBFOLDERS = "/folders/%s/subfolders";
    public static String API_SUBITEMS = "/folders/%s/children?start=0";
    public static String API_NEWFOLDER = "/folders/%s";
    public static String API_DOCUMENTMETA = "/documents/%s";
    public static String API_DOCUMENTUPLOAD = "/documents/%s";
    public static String API_DOCUMENT_CONTENT = "/documents/%s/content/%s";
    public static String API_DOCUMENT_PUBLIC_CONTENT = "/documents/%s/public-content";
    public static String API_DOCUMENT_PUBLISH = "/documents/%s/publish";
    public static String API_DOCUMENT_PREVIEW = "/documents/%s/preview/1";

    /**
     * Ends in "q=", so search text is appended to it rather than formatted in.
     */
    public static String API_DOCUMENT_TAGS = "/documents/search-tags?q=";

    public static String API_SEARCH = "/folders/%s/search";

    public static String API_FOLDER_ABS_PATH = "/folders/%s/path";
    public static String X_CLIENT_ID = "YOUR_CLIENT_ID";
    private final Context mContext;
    /**
     * Null until the first createSingleton call.
     */
    public static AppContext appContext = null;
    private DocumentManager documentManager;
    private FolderManager folderManager;
    private SearchFolderManager searchfolderManager;
    private boolean mOffline = false;
    private boolean mInitialized = false;

    private TransferJobManager downloadJobManager;
    private String appVersion = "";

    private final Handler handler;
    private final Executor threadPool;
    private final SessionManager sessionManager;
    private final RTFileDataStorageManager fileDataStorageManager;
    private final DataManager dataManager;
    private final SharedPreferences preferencesManager;

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one. Preferences are opened before AuthenticationManager.createSingleton because that call
     * receives them.
     */
    private AppContext(Context context) {
        log.info("Initializing...");
        mContext = context;
        handler = new Handler();
        sessionManager = new SessionManager();
        fileDataStorageManager = new RTFileDataStorageManager();
        dataManager = new DataManager(handler);

        preferencesManager = mContext.getSharedPreferences("HPFlow", Context.MODE_PRIVATE);
        AuthenticationManager.createSingleton(context, handler, preferencesManager);



        threadPool = Executors.newFixedThreadPool(4);
        log.info("Initialized");

        // appVersion becomes "versionName.versionCode"; for example "1.2" and 5 give "1.2.5". If
        // the package lookup fails, it stays "".
        try {
            String versionName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
            int versionCode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
            appVersion = versionName + "." + String.valueOf(versionCode);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Runs last so the database managers exist before the constructor returns.
        initializeDb();
    }

    /**
     * Later calls return the first instance and ignore their context argument.
     */
    public static AppContext createSingleton(Context context) {
        if (appContext == null) {
            appContext = new AppContext(context);
        }
        return appContext;
    }

    private boolean hasAcceptedServer() {
        SharedPreferences preferences = getPreferencesManager();

        // False until something stores true under SERVER_CHOICE_MADE.
        return preferences.getBoolean(SERVER_CHOICE_MADE, false);
    }

    private int getChoiceBaseServer() {

        SharedPreferences preferences = getPreferencesManager();

        // Falls back to SERVER_US when no region is stored.
        return preferences.getInt(SERVER_CHOSEN, SERVER_US);
    }

    public String getConnectedServerFriendlyDescription(){
        String serverName = "";

        int choice = getChoiceBaseServer();
        // Any stored value other than SERVER_US is reported with the UK name.
        if (choice == SERVER_US)
            serverName = "cms-us.example";
        else
            serverName = "cms-uk.example";

        return serverName;
    }

    /**
     * Does nothing until a region choice is stored. After that it always selects production,
     * whatever index was set before.
     */
    public void setProductionServers() {

        boolean choiceMade = hasAcceptedServer();

        if (choiceMade) {
            int choice = getChoiceBaseServer();

            if (choice == SERVER_US) {
                CMS_SERVER_PROD = AppContext.SERVER_BASE_US + "api/v2";

                SSO_SERVER_PROD = AppContext.SERVER_BASE_US + "authn/login/unamepwd?tokenName=X-SSO-Token";
            } else {
                CMS_SERVER_PROD = AppContext.SERVER_BASE_UK + "api/v2";

                SSO_SERVER_PROD = AppContext.SERVER_BASE_UK + "authn/login/unamepwd?tokenName=X-SSO-Token";
            }

            // Must follow the assignments above, because setServerIndex copies the production
            // strings as they are at this moment.
            setServerIndex(PROD_SERVER);
        }
    }

    public Context getContext() {
        return mContext;
    }

    public void initializeDb() {
        // The flag keeps repeated calls from replacing managers that are already built.
        if (!mInitialized) {

            DatabaseManagerHelper dbHelper = new DatabaseManagerHelper(mContext, 1);

            folderManager = new FolderManager(dbHelper);
            searchfolderManager = new SearchFolderManager(dbHelper);
            documentManager = new DocumentManager(dbHelper);
            downloadJobManager = new TransferJobManager(dbHelper);
            mInitialized = true;
            log.info("Db Initialized");
        }
    }

    public String getAppVersion() {
        return appVersion;
    }


    public static void setServerIndex(int serverIndex) {
        if (serverIndex != NO_SERVER) {
            SERVER_INDEX = serverIndex;

            // 0 maps to test1 and 1 to test2; every other value, including 2, maps to the
            // production pair.
            CMS_SERVER = (serverIndex == TEST1_SERVER) ? CMS_SERVER_TEST1 : ((serverIndex == TEST2_SERVER) ? CMS_SERVER_TEST2 : CMS_SERVER_PROD);
            SSO_SERVER = (serverIndex == TEST1_SERVER) ? SSO_SERVER_TEST1 : ((serverIndex == TEST2_SERVER) ? SSO_SERVER_TEST2 : SSO_SERVER_PROD);
        }
    }

    public static int getServerIndex() {
        return SERVER_INDEX;
    }
    public static AppContext getAppContext() {
        return appContext;
    }

    /**
     * Only clears the flag. The getters keep returning the old managers until initializeDb runs
     * again and replaces them.
     */
    public void resetDBInitialized() {
        mInitialized = false;
        log.info("Db - deInitialized");
    }

    public Executor getThreadPool() {
        return threadPool;
    }

    public boolean isOffline() {
        return mOffline;
    }

    public void setOffline(boolean val) {
        mOffline = val;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public RTFileDataStorageManager getFileDataStorageManager() {
        return fileDataStorageManager;
    }

    public Handler getHandler() {
        return handler;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public FolderManager getFolderManager() {
        return folderManager;
    }

    public SearchFolderManager getSearchFolderManager(){return searchfolderManager; }

    public DocumentManager getDocumentManager() {
        return documentManager;
    }

    public TransferJobManager getTransferJobManager() {
        return downloadJobManager;
    }

    public SharedPreferences getPreferencesManager() {
        return preferencesManager;
    }
}
