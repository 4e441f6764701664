/*
 * Builds and parses the client's start-up command-line options, and sends notifications through
 * NativeOSHelper that carry some of the same settings. Ignore-path settings travel through the
 * database: notifyIgnorePathChanged stores them as JSON under config/ignore_path_param, and
 * consumeStartParameters reads and deletes that property when the -I option is present, so the
 * option's own value is never read. Home-migration settings travel inside the argument itself as
 * Base64 of UTF-8 JSON, which getHomeMigrationParam decodes. Parsed values sit in an immutable map
 * keyed by ParamName, and the StartParameters getters cast and check them only when asked,
 * throwing if a value is absent.
 */
package norravio.client.helper;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.jcip.annotations.Immutable;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.Property;
import norravio.client.DAO.PropertyDAO;
import norravio.client.common.DirectoryUtils;
import norravio.client.common.IOUtils;
import norravio.client.common.IgnorePathList;
import norravio.client.common.NSSandbox;
import norravio.client.common.NorravioPath;
import norravio.client.common.StringUtils;
import norravio.client.common.exceptions.FatalException;
import norravio.client.nativeos.NativeOSHelper;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.codehaus.jackson.annotate.JsonIgnore;

public class StartParamsHelper
{
    /**
     * Returns whatever syncNotifyIgnorePathSetting reports; a null list fails the checkNotNull
     * with a NullPointerException before anything is stored.
     */
    public static boolean notifyIgnorePathChanged(IgnorePathList ignoreList) {
        Preconditions.checkNotNull(ignoreList);
        IgnorePathListParam param = new IgnorePathListParam(ignoreList.getSandbox(),
                                                            ignoreList.getPaths());
        // Saved before the native call, so the property is already in the database by the time
        // consumeStartParameters looks for it under the same "config"/"ignore_path_param" key.
        PropertyDAO.save(NorravioDb.instance(), "config", "ignore_path_param", param.toJson());
        return NativeOSHelper.instance().syncNotifyIgnorePathSetting();
    }

    /**
     * Passes straight through to the native helper and returns its result.
     */
    public static boolean notifyRestart() {
        return NativeOSHelper.instance().syncNotifyRestart();
    }

    /**
     * Only the data path's encoded name is passed on, not the object.
     */
    public static boolean notifySwitchAccount(DirectoryUtils.UserDataPath dataPath) {
        return NativeOSHelper.instance().syncNotifySwitchAccount(dataPath.getEncodedName());
    }

    /**
     * Unlike the ignore-path flow, nothing is written to the database; the whole parameter object
     * is packed into one string for the native call.
     */
    public static boolean notifyHomeMigration(NSSandbox sandbox, String newRootDir, int caps, boolean isPrivate)
    {
        // The assert runs only when assertions are enabled with -ea; otherwise a relative path is
        // passed on unchecked.
        assert (new File(newRootDir)).isAbsolute() : newRootDir + " is not absolute";
        HomeMigrationParam param = new HomeMigrationParam(sandbox, newRootDir, caps, isPrivate);
        // JSON becomes UTF-8 bytes and then Base64, so the string handed over uses only Base64
        // characters; getHomeMigrationParam undoes these steps in reverse order.
        String base64Str = StringUtils.bytesToBase64String(
                StringUtils.stringToUTF8Bytes(param.toJson()));
        return NativeOSHelper.instance().syncNotifyMigrateHome(base64Str);
    }

    /**
     * OptionBuilder keeps its settings in static state that each create() call consumes and
     * resets, so every withX/hasArg run must end in its own create() before the next begins, and
     * two threads must not build at once.
     */
    public static Options buildCmdOptions() {
        Option versionOption = new Option(ParamName.VERSION.getOpt(),
                                          "version",
                                          false,
                                          "Show the client version");
        OptionBuilder.withArgName("restart times");
        OptionBuilder.withDescription("The number of the clients restarted in the last 10 minutes");
        // With Number as the type, getParsedOptionValue turns "-R 3" into a Long and "-R 2.5" into
        // a Double, which is why getRestart checks for Long.
        OptionBuilder.withType(Number.class);
        OptionBuilder.withLongOpt("restart");
        OptionBuilder.hasArg(true);
        Option restartOption = OptionBuilder.create(ParamName.RESTART.getOpt());

        OptionBuilder.withArgName("delayLaunch");
        OptionBuilder.withDescription("The seconds to delay before start java client");
        OptionBuilder.withType(Number.class);
        OptionBuilder.withLongOpt("delayLaunch");
        OptionBuilder.hasArg(true);
        Option delayOption = OptionBuilder.create(ParamName.DELAY_LAUNCH.getOpt());

        OptionBuilder.withArgName("migrate home dir");
        OptionBuilder.withDescription("migrate norravio home dir to another place");
        OptionBuilder.withType(String.class);
        OptionBuilder.withLongOpt("migrate");
        OptionBuilder.hasArg(true);
        Option migrateOption = OptionBuilder.create(ParamName.MIGRATE_HOME.getOpt());

        OptionBuilder.withArgName("ignore path list");
        OptionBuilder.withDescription("Notify GUI that it should read ignore path list in DB when started, the value is meaningless");
        OptionBuilder.withType(String.class);
        OptionBuilder.withLongOpt("ignore-path");
        OptionBuilder.hasArg(true);
        Option ignorePathOption = OptionBuilder.create(ParamName.IGNORE_PATH.getOpt());
        
        OptionBuilder.withArgName("current user's account");
        OptionBuilder.withDescription("switch account from current account to anthor");
        OptionBuilder.withType(String.class);
        OptionBuilder.withLongOpt("switch-account");
        OptionBuilder.hasArg(true);
        Option switchAccountOption = OptionBuilder.create(ParamName.SWITCH_ACCOUNT.getOpt());

        // Built without OptionBuilder and with no long name, so it is matched only by its short
        // name.
        Option retinaOption = new Option(ParamName.RETINA.getOpt(),
                                          false,
                                          "the screen is retina");

        // No argument and no type, so it acts as a plain flag.
        OptionBuilder.withDescription("use dark tray icon");
        OptionBuilder.withLongOpt("dark-system-bar");
        OptionBuilder.hasArg(false);
        Option darkSystemBarOption = OptionBuilder.create(ParamName.DARK_SYSTEM_BAR.getOpt()); 

        OptionBuilder.withArgName("javaSocket");
        OptionBuilder.withDescription("path to java server socket");
        OptionBuilder.withType(String.class);
        OptionBuilder.withLongOpt("java-socket");
        OptionBuilder.hasArg(true);
        Option javaSocketOption = OptionBuilder.create(ParamName.PATH_TO_JAVA_SERVER_SOCKET.getOpt()); 

        OptionBuilder.withArgName("cocoaSocket");
        OptionBuilder.withDescription("path to cocoa server socket");
        OptionBuilder.withType(String.class);
        OptionBuilder.withLongOpt("cocoa-socket");
        OptionBuilder.hasArg(true);
        Option cocoaSocketOption = OptionBuilder.create(ParamName.PATH_TO_COCOA_SERVER_SOCKET.getOpt()); 

        Options options = new Options();
        options.addOption(versionOption)
               .addOption(restartOption)
               .addOption(delayOption)
               .addOption(migrateOption)
               .addOption(ignorePathOption)
               .addOption(switchAccountOption)
               .addOption(retinaOption)
               .addOption(darkSystemBarOption)
               .addOption(javaSocketOption)
               .addOption(cocoaSocketOption);
        return options;
    }

    /**
     * Consuming is not side-effect free: when -I is given, the stored ignore-path property is
     * removed. Unknown options or a missing argument make the parser throw ParseException. Options
     * that are absent leave no map entry, so hasParam reports false for them.
     */
    public static StartParameters consumeStartParameters(String[] args) throws ParseException {
        CommandLineParser parser = new PosixParser();
        CommandLine line = parser.parse(buildCmdOptions(), args);
        ImmutableMap.Builder<ParamName, Object> builder = ImmutableMap.builder();
        if (line.hasOption(ParamName.IGNORE_PATH.getOpt())) {
            // If -I is given but no property was stored, IGNORE_PATH stays out of the map and
            // getIgnorePathParam will throw.
            Property pIgnoreListParam = PropertyDAO.get(NorravioDb.instance(), "config", "ignore_path_param");
            if (pIgnoreListParam != null) {
                builder.put(ParamName.IGNORE_PATH, pIgnoreListParam.getValue());
                // Deleted after it is read, so a second parse with -I finds nothing and leaves
                // IGNORE_PATH out.
                PropertyDAO.delete(NorravioDb.instance(), "config", "ignore_path_param");
            }
        }
        if (line.hasOption(ParamName.MIGRATE_HOME.getOpt())) {
            // String-typed, so the stored value is the raw Base64 text; decoding waits until
            // getHomeMigrationParam.
            builder.put(ParamName.MIGRATE_HOME,
                        (Object)line.getParsedOptionValue(ParamName.MIGRATE_HOME.getOpt()));
        }
        if (line.hasOption(ParamName.RESTART.getOpt())) {
            builder.put(ParamName.RESTART, line.getParsedOptionValue(ParamName.RESTART.getOpt()));
        }
        if (line.hasOption(ParamName.DELAY_LAUNCH.getOpt())) {
            builder.put(ParamName.DELAY_LAUNCH, line.getParsedOptionValue(ParamName.DELAY_LAUNCH.getOpt()));
        }
        if (line.hasOption(ParamName.VERSION.getOpt())) {
            // Flags carry no argument, so Boolean.TRUE only records that the option was present.
            builder.put(ParamName.VERSION, Boolean.TRUE);
        }
        if (line.hasOption(ParamName.SWITCH_ACCOUNT.getOpt())) {
            builder.put(ParamName.SWITCH_ACCOUNT, line.getParsedOptionValue(ParamName.SWITCH_ACCOUNT.getOpt()));
        }
        if (line.hasOption(ParamName.RETINA.getOpt())) {
            builder.put(ParamName.RETINA, Boolean.TRUE);
        }
        if (line.hasOption(ParamName.DARK_SYSTEM_BAR.getOpt())) {
            builder.put(ParamName.DARK_SYSTEM_BAR, true); 
        }
        if (line.hasOption(ParamName.PATH_TO_JAVA_SERVER_SOCKET.getOpt())) {
            builder.put(ParamName.PATH_TO_JAVA_SERVER_SOCKET, line.getParsedOptionValue(ParamName.PATH_TO_JAVA_SERVER_SOCKET.getOpt())); 
        }
        if (line.hasOption(ParamName.PATH_TO_COCOA_SERVER_SOCKET.getOpt())) {
            builder.put(ParamName.PATH_TO_COCOA_SERVER_SOCKET, line.getParsedOptionValue(ParamName.PATH_TO_COCOA_SERVER_SOCKET.getOpt())); 
        }
        return new StartParameters(builder.build());
    }

    /**
     * Ties each parameter to the short option string that buildCmdOptions registers and
     * consumeStartParameters checks.
     */
    public static enum ParamName
    {
        VERSION("v"),
        MIGRATE_HOME("M"),
        IGNORE_PATH("I"),
        RESTART("R"),
        SWITCH_ACCOUNT("S"),
        RETINA("retina"),
        DARK_SYSTEM_BAR("D"),
        PATH_TO_JAVA_SERVER_SOCKET("javaSocket"),
        PATH_TO_COCOA_SERVER_SOCKET("cocoaSocket"),
        DELAY_LAUNCH("delayLaunch");

        /**
         * Reverse lookup from an option string to its constant.
         */
        public static ParamName fromOpt(String opt) {
            ParamName name = optNameMap_.get(opt);
            // An unknown string raises IllegalStateException rather than returning null.
            Preconditions.checkState(name != null, "Unknown opt: " + opt);
            return name;
        }

        public String getOpt() {
            return opt_;
        }

        ParamName(String opt) {
            opt_ = opt;
        }

        private final String opt_;
        /**
         * Filled once in the static block below; a new constant must also be added there, or
         * fromOpt will reject its string.
         */
        private static final ImmutableMap<String, ParamName> optNameMap_;

        static {
            // Enum constants are built before this static block runs, so getOpt already works
            // here. ImmutableMap.Builder.build throws on duplicate keys, so two constants sharing
            // one option string would make class initialisation fail.
            ImmutableMap.Builder<String, ParamName> builder = new ImmutableMap.Builder<String, StartParamsHelper.ParamName>();
            builder.put(VERSION.getOpt(), VERSION);
            builder.put(MIGRATE_HOME.getOpt(), MIGRATE_HOME);
            builder.put(IGNORE_PATH.getOpt(), IGNORE_PATH);
            builder.put(RESTART.getOpt(), RESTART);
            builder.put(SWITCH_ACCOUNT.getOpt(), SWITCH_ACCOUNT);
            builder.put(RETINA.getOpt(), RETINA);
            builder.put(DARK_SYSTEM_BAR.getOpt(), DARK_SYSTEM_BAR);
            builder.put(PATH_TO_JAVA_SERVER_SOCKET.getOpt(), PATH_TO_JAVA_SERVER_SOCKET);
            builder.put(PATH_TO_COCOA_SERVER_SOCKET.getOpt(), PATH_TO_COCOA_SERVER_SOCKET);
            builder.put(DELAY_LAUNCH.getOpt(), DELAY_LAUNCH);

            optNameMap_ = builder.build();
        }
    }
    
    /**
     * Created only by consumeStartParameters through the private constructor. Each getter throws
     * IllegalArgumentException when its parameter is absent, so callers should check hasParam
     * first.
     */
    @Immutable
    public static class StartParameters
    {
        private Object get(ParamName name) {
            return params_.get(name);
        }

        private StartParameters(ImmutableMap<ParamName, Object> params) {
            params_ = params;
        }

        public boolean hasParam(ParamName name) {
            return params_.containsKey(name);
        }

        /**
         * Example: "-R 3" is stored as Long 3 and returns 3; "-R 2.5" is stored as a Double and is
         * rejected here.
         */
        public long getRestart() {
            Number num = (Number) getOrThrow(ParamName.RESTART);

            if (!(num instanceof Long)) {
                throw new IllegalArgumentException("The restart " + num + " should be an integer");
            }
            return num.longValue();
        }

        private Object getOrThrow(ParamName name) {
            Object value = get(name);
            // checkArgument throws IllegalArgumentException with no message when the parameter was
            // not given.
            Preconditions.checkArgument(value != null);
            return value;
        }

        /**
         * Same rule as getRestart: "--delayLaunch 5" gives 5, while "5.0" becomes a Double and
         * throws.
         */
        public long getLaunchDelayParam() {
            Number num = (Number) getOrThrow(ParamName.DELAY_LAUNCH);
            if (!(num instanceof Long)) {
                throw new IllegalArgumentException("The launch delay: " + num + " should be an integer");
            }
            return num.longValue();
        }
        
        /**
         * The string is the JSON read from the database during parsing, not the text given to -I.
         */
        public IgnorePathListParam getIgnorePathParam() {
            String js = (String)getOrThrow(ParamName.IGNORE_PATH);
            return IgnorePathListParam.fromJson(js);
        }

        /**
         * Reverses notifyHomeMigration: Base64 text back to bytes, bytes to a UTF-8 string, then
         * JSON to the bean.
         */
        public HomeMigrationParam getHomeMigrationParam() {
            String base64Js = (String)getOrThrow(ParamName.MIGRATE_HOME);
            return HomeMigrationParam.fromJson(
                    StringUtils.utf8BytesToString(
                        StringUtils.decodeBase64ToBytes(base64Js)));
        }

        public String getSwitchAccountParam() {
            String param = (String)getOrThrow(ParamName.SWITCH_ACCOUNT);
            // getOrThrow already rejects null, so in practice this catches an empty argument.
            if (Strings.isNullOrEmpty(param)) {
                throw new IllegalArgumentException("the switch account argument is empty");
            }
            return param;
        }

        public String getJavaServerSocketPath() {
            String param = (String)getOrThrow(ParamName.PATH_TO_JAVA_SERVER_SOCKET);
            if (Strings.isNullOrEmpty(param)) {
                throw new IllegalArgumentException("The java socket server  path is empty");
            }
            return param;
        }

        public String getCocoaServerSocketPath() {
            String param = (String)getOrThrow(ParamName.PATH_TO_COCOA_SERVER_SOCKET);
            if (Strings.isNullOrEmpty(param)) {
                throw new IllegalArgumentException("The Cocoa socket server path is empty");
            }
            return param;
        }

        private final ImmutableMap<ParamName, Object> params_;
    }

    /**
     * Jackson bean form of an IgnorePathList: the sandbox as an NSSandboxBean and each path as the
     * string from toNorravioPath. toIgnorePath rebuilds the original types.
     */
    public static final class IgnorePathListParam
    {
        public IgnorePathListParam(NSSandbox sandbox, List<NorravioPath> paths) {
            this.sandbox = new NSSandbox.NSSandboxBean(sandbox);
            // Lists.transform only gives a lazy view; newArrayList copies it so the stored list
            // holds finished strings and no longer refers to the caller's list.
            this.paths = Lists.newArrayList(
                    Lists.transform(paths, new Function<NorravioPath, String>() {
                        @Override
                        public String apply(NorravioPath input) {
                            return input.toNorravioPath();
                        }
                    }));
        }

        /**
         * Leaves both fields null until Jackson calls the setters.
         */
        public IgnorePathListParam() {
            // Used by Jackson
        }

        public NSSandbox.NSSandboxBean getSandbox() {
            return sandbox;
        }

        public void setSandbox(NSSandbox.NSSandboxBean sandbox) {
            this.sandbox = sandbox;
        }

        public List<String> getPaths() {
            return paths;
        }

        public void setPaths(List<String> paths) {
            this.paths = paths;
        }

        public IgnorePathList toIgnorePath() {
            // One NSSandbox is built and shared by every path, and it is final so the anonymous
            // Function can capture it.
            final NSSandbox snd = new NSSandbox(sandbox);
            List<NorravioPath> nsPaths = Lists.newArrayList(
                    Lists.transform(paths, new Function<String, NorravioPath>() {
                        @Override
                        public NorravioPath apply(String input) {
                            return NorravioPath.fromNorravioPath(snd, input);
                        }
                    }));
            return new IgnorePathList(snd, nsPaths);
        }

        /**
         * IOException from serialisation is rethrown wrapped in FatalException.
         */
        public String toJson() {
            try {
                return IOUtils.toJson(this);
            } catch (IOException e) {
                throw new FatalException("Exception when generate the json string", e);
            }
        }

        /**
         * Package-private; called by getIgnorePathParam on the JSON read from the database.
         */
        static IgnorePathListParam fromJson(String js) {
            try {
                return IOUtils.fromJson(js, IgnorePathListParam.class);
            } catch (IOException e) {
                throw new FatalException("unexpected exception", e);
            }
        }

        private NSSandbox.NSSandboxBean sandbox;
        private List<String>  paths;
    }

    /**
     * Jackson derives the JSON property names from the getter/setter pairs (sandbox, newRootDir,
     * caps, isPrivate), not from the underscored fields, so renaming an accessor changes the
     * format that fromJson expects.
     */
    public static final class HomeMigrationParam
    {
        public HomeMigrationParam(NSSandbox sandbox, String newRootDir, int caps, boolean isPrivate)
        {
            sandbox_    = new NSSandbox.NSSandboxBean(sandbox);
            newRootDir_ = newRootDir;
            caps_       = caps;
            isPrivate_  = isPrivate;
        }

        public HomeMigrationParam() { /* Used by Jackson */ }

        public NSSandbox.NSSandboxBean getSandbox()                  { return sandbox_; }
        public void setSandbox(NSSandbox.NSSandboxBean val)          { sandbox_ = val;  }

        public String        getNewRootDir()                { return newRootDir_; }
        public void          setNewRootDir(String val)      { newRootDir_ = val;  }
        
        public int           getCaps()                      { return caps_; }
        public void          setCaps(int _caps)             { caps_ = _caps; }

        /**
         * The getter is named getIsPrivate, so the property is "isPrivate", and setIsPrivate must
         * keep the same name for reading it back.
         */
        public boolean       getIsPrivate()                 { return isPrivate_; }
        public void          setIsPrivate(boolean _isPrivate) { isPrivate_ = _isPrivate; }

        @JsonIgnore
        public String toJson()
        {
            try {
                return IOUtils.toJson(this);
            } catch (IOException e) {
                throw new FatalException("Exception when generate the json string", e);
            }
        }

        /**
         * Used only by getHomeMigrationParam after Base64 decoding; parse failures surface as
         * FatalException.
         */
        static HomeMigrationParam fromJson(String js)
        {
            try {
                return IOUtils.fromJson(js, HomeMigrationParam.class);
            } catch (IOException e) {
                throw new FatalException("unexpected exception", e);
            }
        }

        private NSSandbox.NSSandboxBean sandbox_;
        private String        newRootDir_;
        private int           caps_;
        private boolean       isPrivate_;
    }
}
