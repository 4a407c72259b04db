/*
 * Holds the settings of one crawl: start URLs, credentials, size, count, time and depth limits,
 * many on/off options, eight lists of file extension rules and a list of URL filter rules. The
 * constructor calls setDefaults, which fills every field, so each instance starts from the
 * built-in values and extension arrays. The query methods answer questions the crawl asks, such as
 * whether a URL passes the filter rules in matchesRules or whether a name starts with a known
 * extension. save and load write and read the same fields in one fixed binary order, storing
 * extension lists only as differences from the built-in arrays, while equalsSettings and copyFrom
 * compare and copy most of the same state.
 */
package velnobex;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public final class CrawlSettings
{
    /**
     * Holds one extension rule: the text compared against names, an enabled flag, and optional min
     * and max values each paired with a use flag; the constructor calls reset, so a new rule
     * starts with empty text, disabled and with both limits unused.
     */
    static class FileRule
    {

        /**
         * Restores the state of a new rule; loadEntries calls it before each record so that values
         * from the previous record never carry over.
         */
        public final void reset()
        {
            text = "";
            enabled = false;
            useMin = false;
            minValue = 0.0D;
            useMax = false;
            maxValue = 0.0D;
        }

        /**
         * Copies every field, so a copy made in copyEntries or loadEntries is a separate object
         * that later edits to the source rule do not change.
         */
        public final void copyFrom(FileRule fc)
        {
            text = fc.text;
            enabled = fc.enabled;
            useMin = fc.useMin;
            minValue = fc.minValue;
            useMax = fc.useMax;
            maxValue = fc.maxValue;
        }

        String text;
        boolean enabled;
        boolean useMin;
        double minValue;
        boolean useMax;
        double maxValue;

        FileRule()
        {
            reset();
        }
    }

    /**
     * One URL filter rule: include says whether a match admits or rejects the URL, scheme is a
     * code compared with PathUtils.schemeCode, and server, directory and file name are wildcard
     * patterns where an empty string means the part is not set.
     */
    static class FilterSettings
    {

        /**
         * include and scheme must be equal, while the three patterns are compared ignoring case,
         * so two rules that differ only in letter case count as the same and loadRules does not
         * add the second.
         */
        public final boolean isSameAs(FilterSettings other)
        {
            if(include != other.include)
                return false;
            if(scheme != other.scheme)
                return false;
            if(server.compareToIgnoreCase(other.server) != 0)
                return false;
            if(directory.compareToIgnoreCase(other.directory) != 0)
                return false;
            if(fileName.compareToIgnoreCase(other.fileName) != 0)
                return false;
            return true;
        }

        /**
         * Always returns true; the callers in copyRules and loadRules do not use the result.
         */
        public final boolean copyFrom(FilterSettings other)
        {
            include = other.include;
            scheme = other.scheme;
            server = other.server;
            directory = other.directory;
            fileName = other.fileName;
            return true;
        }

        // Scheme 15 matches any scheme; the more parts a rule names, the higher its score.
        public final boolean matches(String url, BoolHolder isInclude, IntHolder matchScore)
        {
            // score starts at 4 but is reported only on a match, and every matching branch sets
            // its own value first.
            boolean match = false;
            int score = 4;
            PathUtils parts = new PathUtils();
            int urlScheme = PathUtils.schemeCode(url);
            String urlServer = parts.getServer(url);
            String urlDirectory = parts.getDirectory(url);
            String urlFileName = parts.getFileName(url);
            if(fileName.length() != 0)
            {
                // The most specific part that is set decides the score, and the less specific
                // parts that are also set act as extra conditions. Example: file name "*.gif"
                // with directory "img" matches only gif files in a matching directory and scores 4.
                if(PathUtils.matchesWildcard(fileName, urlFileName) && (directory.length() == 0 || PathUtils.matchesWildcard(directory, urlDirectory)) && (server.length() == 0 || PathUtils.matchesWildcard(server, urlServer)) && (scheme == 15 || scheme == urlScheme))
                {
                    match = true;
                    score = 4;
                }
            } else
            if(directory.length() != 0)
            {
                // With no file name set, the directory decides and scores 3, and server and scheme
                // act as extra conditions; e.g. directory "img" with server "*.org" matches only
                // img directories on such servers.
                if(PathUtils.matchesWildcard(directory, urlDirectory) && (server.length() == 0 || PathUtils.matchesWildcard(server, urlServer)) && (scheme == 15 || scheme == urlScheme))
                {
                    match = true;
                    score = 3;
                }
            } else
            if(server.length() != 0)
            {
                // Only the server is set: it must match, and the scheme must agree unless it is
                // 15, giving score 2.
                if(PathUtils.matchesWildcard(server, urlServer) && (scheme == 15 || scheme == urlScheme))
                {
                    match = true;
                    score = 2;
                }
            } else
            if(scheme == 15 || scheme == urlScheme)
            {
                // All three patterns are empty, so only the scheme is tested and the score is 1;
                // with scheme 15 the rule matches every URL, and the constructor's default rule
                // matches only URLs whose scheme code is 1.
                match = true;
                score = 1;
            }
            // On no match the holders are left untouched, so matchesRules reads them only after a
            // true return.
            if(match)
            {
                isInclude.value = include;
                matchScore.value = score;
            }
            return match;
        }

        boolean include;
        int scheme;
        String server;
        String directory;
        String fileName;

        /**
         * A new rule includes, uses scheme code 1 and has all three patterns empty, so it scores 1
         * on any URL with that scheme code.
         */
        FilterSettings()
        {
            include = true;
            scheme = 1;
            server = "";
            directory = "";
            fileName = "";
        }
    }


    /**
     * The field initializers for the extension arrays run before this body, so setDefaults can
     * already build the rule lists from them.
     */
    public CrawlSettings()
    {
        setDefaults();
    }

    /**
     * clearRules first empties the old lists, which callers may still hold, and then fresh Vectors
     * replace them, so anyone keeping an old reference sees an empty list.
     */
    public final void setDefaults()
    {
        // clearVector and the null test on rules let this run from the constructor, while the
        // lists are still null.
        clearRules();
        // All 100 slots are set to empty strings, and startUrlCount of 1 makes the first, empty,
        // slot the only one that is saved and compared.
        startUrls = new String[100];
        for(int i = 0; i < 100; i++)
            startUrls[i] = "";

        startUrlCount = 1;
        useStartUrls = true;
        username = "";
        password = "";
        saveFolder = "";
        title = "";
        maxLevels = 5;
        // 511 is 0x1FF, the nine lowest bits set; fileMask below starts with the same value.
        attributeMask = 511;
        sameDomainOnly = false;
        limitTotalSize = false;
        // 104857600 is 100 × 1048576, the cap that acceptsResource compares with getTotalBytes
        // once limitTotalSize is on.
        maxTotalSize = 104857600D;
        limitFileCount = false;
        maxPages = 1000;
        limitMaxFileSize = false;
        // 1048576 is 1024 × 1024; checkMaxFileSize applies it only when limitMaxFileSize is on.
        maxFileSize = 1048576D;
        limitMinFileSize = false;
        minFileSize = 0.0D;
        limitTime = false;
        timeLimit = 120;
        linkDepth = 3;
        spareDepth = 1;
        fileMask = 511;
        useRegex = false;
        includeSubdomains = false;
        useCache = true;
        timeoutMs = 10000;
        depthLimit = 0;
        minDepth = 0;
        minSize = 0;
        convertMode = 1;
        delayTimeout = 60;
        threadCount = 1;
        useCookies = false;
        retryCount = 3;
        useRobots = false;
        searchMode = 1;
        useAuth = false;
        priority = 15;
        allowDuplicates = false;
        useFilter = false;
        order = 0;
        agentType = 0;
        agentVersion = 5000;
        userAgent = "";
        saveFolder = "";
        // counters always has 10 slots; save, load and copyFrom each loop over exactly 10.
        counters = new int[10];
        for(int i = 0; i < 10; i++)
            counters[i] = 0;

        // Each category list starts as one enabled rule per entry of its built-in array; save
        // later writes only how the list differs from that array.
        htmlRules = new Vector();
        fillRules(htmlRules, pageExtensions);
        imageRules = new Vector();
        fillRules(imageRules, imageExtensions);
        audioRules = new Vector();
        fillRules(audioRules, audioExtensions);
        videoRules = new Vector();
        fillRules(videoRules, videoExtensions);
        scriptRules = new Vector();
        fillRules(scriptRules, scriptExtensions);
        documentRules = new Vector();
        fillRules(documentRules, documentExtensions);
        archiveRules = new Vector();
        fillRules(archiveRules, archiveExtensions);
        executableRules = new Vector();
        fillRules(executableRules, executableExtensions);
        // The filter list starts empty, so matchesRules returns false until rules are added or
        // loaded.
        rules = new Vector();
        lastSavedPath = "";
        defaultPage = "default.htm";
        useCustomPage = false;
        useSitemap = false;
        useDynamic = false;
        followRedirect = true;
        useDefaultHeaders = false;
        useWhitelist = false;
        useBlacklist = false;
        authHeader = "";
        useHeaderRules = false;
        useMetaRules = false;
        pauseSeconds = 0;
        useHeaders = true;
        headerText = "";
        useLogging = true;
    }

    private void clearRules()
    {
        clearVector(htmlRules);
        clearVector(imageRules);
        clearVector(audioRules);
        clearVector(videoRules);
        clearVector(scriptRules);
        clearVector(documentRules);
        clearVector(archiveRules);
        clearVector(executableRules);
        if(rules != null)
            rules.removeAllElements();
    }

    public final String getDefaultPage()
    {
        return defaultPage;
    }

    /**
     * index must lie within the 100 slots; slots at or past startUrlCount hold whatever was last
     * stored there, which is an empty string after setDefaults.
     */
    public final String getStartUrl(int index)
    {
        return startUrls[index];
    }

    public final int getThreadCount()
    {
        return threadCount;
    }

    public final boolean isAllowRedirect()
    {
        return followRedirect;
    }

    public final boolean isAllowDuplicates()
    {
        return allowDuplicates;
    }

    public final boolean isSameDomain()
    {
        return sameDomainOnly;
    }

    public final int getAttributeMask()
    {
        return attributeMask;
    }

    public final boolean isUseCookies()
    {
        return useCookies;
    }

    public final int getRetryCount()
    {
        return retryCount;
    }

    public final boolean isUseRobots()
    {
        return useRobots;
    }

    public final int getSearchMode()
    {
        return searchMode;
    }

    public final boolean isUseAuth()
    {
        return useAuth;
    }

    public final int getDepthLimit()
    {
        return depthLimit;
    }

    public final int getMinSize()
    {
        return minSize;
    }

    public final int getConvertMode()
    {
        return convertMode;
    }

    public final void setConvertMode(int mode)
    {
        convertMode = mode;
    }

    public final int getMinDepth()
    {
        return minDepth;
    }

    public final boolean isUseFilter()
    {
        return useFilter;
    }

    public final int getPauseSeconds()
    {
        return pauseSeconds;
    }

    public final boolean isUseDynamic()
    {
        return useDynamic;
    }

    public final boolean isUseSitemap()
    {
        return useSitemap;
    }

    /**
     * Empties the list before adding, so it can rebuild a list in place; each new rule is enabled
     * and has no min or max limit in use.
     */
    private void fillRules(Vector list, String extensions[])
    {
        list.removeAllElements();
        for(int i = 0; i < extensions.length; i++)
        {
            FileRule entry = new FileRule();
            entry.text = extensions[i];
            entry.enabled = true;
            list.add(entry);
        }

    }

    private static void clearVector(Vector list)
    {
        if(list != null)
            list.removeAllElements();
    }

    /**
     * Equal only when both lists have the same length and each pair at the same index has the same
     * text, ignoring case, and identical flags and limits; order matters, and a null entry in
     * either list makes them unequal.
     */
    private static boolean sameRuleLists(Vector first, Vector second)
    {
        int count = first.size();
        if(count != second.size())
            return false;
        for(int i = 0; i < count; i++)
        {
            FileRule firstRule = (FileRule)first.get(i);
            if(firstRule == null)
                return false;
            FileRule secondRule = (FileRule)second.get(i);
            if(secondRule == null)
                return false;
            if(firstRule.text.compareToIgnoreCase(secondRule.text) != 0)
                return false;
            if(firstRule.enabled != secondRule.enabled)
                return false;
            if(firstRule.useMax != secondRule.useMax || firstRule.useMin != secondRule.useMin || firstRule.maxValue != secondRule.maxValue || firstRule.minValue != secondRule.minValue)
                return false;
        }

        return true;
    }

    /**
     * Returns true at the first rule whose text findWord locates in name, and hands that rule's
     * enabled flag back through result when result is not null; e.g. name "page.asp?id=2" with
     * rule "asp" matches because '?' follows. A null entry ends the scan with false.
     */
    protected final boolean matchNames(Vector list, String name, BoolHolder result)
    {
        int count = list.size();
        for(int i = 0; i < count; i++)
        {
            FileRule rule = (FileRule)list.get(i);
            if(rule == null)
                return false;
            // findWord tests only the first occurrence of the rule text and does not look at the
            // character before it.
            int index = findWord(name, rule.text);
            if(index != -1)
            {
                if(result != null)
                    result.value = rule.enabled;
                return true;
            }
        }

        return false;
    }

    /**
     * Finds the first rule whose text starts needle.text and is followed by its end or a
     * delimiter, which for plain extensions means equal text ignoring case; with match true the
     * enabled flags must also agree. Needle "midi" does not find rule "mid", since 'i' follows. A
     * null entry ends the search with null.
     */
    private FileRule findEntry(Vector list, FileRule needle, boolean match)
    {
        int count = list.size();
        for(int i = 0; i < count; i++)
        {
            FileRule filerule = (FileRule)list.get(i);
            if(filerule == null)
                return null;
            if(findWordAtStart(needle.text, filerule.text) != -1 && (!match || needle.enabled == filerule.enabled))
                return filerule;
        }

        return null;
    }

    /**
     * Skips null entries and ignores enabled, so a disabled rule still makes a name count; name
     * must begin with the rule text, so "jpg" or "jpg?x" match an image rule while "photo.jpg"
     * does not.
     */
    private boolean containsMatch(Vector list, String name)
    {
        int count = list.size();
        for(int i = 0; i < count; i++)
        {
            FileRule rule = (FileRule)list.get(i);
            if(rule != null && findWordAtStart(name, rule.text) != -1)
                return true;
        }

        return false;
    }

    /**
     * Replaces the contents of destination with fresh copies of each source rule; an empty source
     * just empties destination, and a null source entry stops the copy with false, leaving the
     * copies made so far.
     */
    private boolean copyEntries(Vector destination, Vector source)
    {
        destination.removeAllElements();
        int count = source.size();
        if(count == 0)
            return true;
        for(int i = 0; i < count; i++)
        {
            FileRule newRule = new FileRule();
            FileRule oldRule = (FileRule)source.get(i);
            if(oldRule == null)
                return false;
            newRule.copyFrom(oldRule);
            destination.add(newRule);
        }

        return true;
    }

    /**
     * Returns the first rule that isSameAs needle; a null entry ends the search with null.
     */
    private static FilterSettings findRule(Vector list, FilterSettings needle)
    {
        int count = list.size();
        for(int i = 0; i < count; i++)
        {
            FilterSettings filterrule = (FilterSettings)list.get(i);
            if(filterrule == null)
                return null;
            if(filterrule.isSameAs(needle))
                return filterrule;
        }

        return null;
    }

    /**
     * The filter-rule version of sameRuleLists: equal length, same order and isSameAs at every
     * index.
     */
    private static boolean sameRules(Vector first, Vector second)
    {
        int count = first.size();
        if(second.size() != count)
            return false;
        for(int i = 0; i < count; i++)
        {
            FilterSettings firstRule = (FilterSettings)first.get(i);
            if(firstRule == null)
                return false;
            FilterSettings secondRule = (FilterSettings)second.get(i);
            if(secondRule == null)
                return false;
            if(!firstRule.isSameAs(secondRule))
                return false;
        }

        return true;
    }

    /**
     * Like copyEntries for filter rules, except that a null source entry ends the copy with no
     * result to report.
     */
    private static void copyRules(Vector destination, Vector source)
    {
        destination.removeAllElements();
        int count = source.size();
        if(count == 0)
            return;
        for(int i = 0; i < count; i++)
        {
            FilterSettings newRule = new FilterSettings();
            FilterSettings oldRule = (FilterSettings)source.get(i);
            if(oldRule == null)
                return;
            newRule.copyFrom(oldRule);
            destination.add(newRule);
        }

    }

    /**
     * Upper-cases both strings and returns the first index of needle in text, or -1 when it is
     * absent.
     */
    private static int indexOfIgnoreCase(String text, String needle)
    {
        int offset = 0;
        String textUpper = text.toUpperCase();
        String needleUpper = needle.toUpperCase();
        return textUpper.indexOf(needleUpper);
    }

    /**
     * Accepts the first case-insensitive occurrence only when it ends the text or is followed by
     * space, CR, LF, '?' or ';'. E.g. "a.htm;x" with "htm" gives 2, while "a.html" with "htm"
     * gives -1 because 'l' follows.
     */
    private int findWord(String text, String needle)
    {
        int position = 0;
        position = indexOfIgnoreCase(text, needle);
        if(position == -1)
            return -1;
        if(position + needle.length() >= text.length())
            return position;
        char followingChar = text.charAt(position + needle.length());
        if(followingChar == ' ' || followingChar == '\r' || followingChar == '\n' || followingChar == '?' || followingChar == ';')
            return position;
        return -1;
    }

    /**
     * Like findWord, but the first occurrence must also sit at index 0: "gif" in "gif" or
     * "gif?v=1" gives 0, and in "xgif" gives -1 because the first occurrence is at 1.
     */
    private int findWordAtStart(String text, String needle)
    {
        int position = 0;
        position = indexOfIgnoreCase(text, needle);
        if(position == -1)
            return -1;
        if(position > 0)
            return -1;
        if(position + needle.length() >= text.length())
            return position;
        char followingChar = text.charAt(position + needle.length());
        if(followingChar == ' ' || followingChar == '\r' || followingChar == '\n' || followingChar == '?' || followingChar == ';')
            return position;
        return -1;
    }

    /**
     * Runs every filter rule against the URL text, and each side keeps the score of its last
     * matching rule in list order. When both sides match, include wins ties: an include rule
     * scoring 2 on the server against an exclude scoring 2 includes, while an exclude on a file
     * name scoring 4 beats it. Returns false and leaves result untouched when nothing matches or a
     * null rule is met.
     */
    public final boolean matchesRules(String text, BoolHolder result)
    {
        boolean matched = false;
        boolean includeMatched = false;
        boolean excludeMatched = false;
        int includeScore = 0;
        int excludeScore = 0;
        int ruleCount = rules.size();
        // Each MathUtils instance supplies one holder that rule.matches fills on a match and that
        // is read right after.
        MathUtils aFlag = new MathUtils();
        MathUtils aInt = new MathUtils();
        for(int i = 0; i < ruleCount; i++)
        {
            FilterSettings rule = (FilterSettings)rules.get(i);
            if(rule == null)
                return false;
            if(rule.matches(text, aFlag.flagHolder, aInt.intHolder))
            {
                if(aFlag.flagHolder.value)
                {
                    includeMatched = true;
                    includeScore = aInt.intHolder.value;
                } else
                {
                    excludeMatched = true;
                    excludeScore = aInt.intHolder.value;
                }
                matched = true;
            }
        }

        // When only one side matched, that side decides regardless of its score.
        if(matched)
            if(includeMatched && excludeMatched)
                result.value = includeScore >= excludeScore;
            else
            if(includeMatched)
                result.value = true;
            else
                result.value = false;
        return matched;
    }

    /**
     * The limit applies only when limitMaxFileSize is set, and a size equal to maxFileSize passes.
     */
    public final boolean checkMaxFileSize(long size)
    {
        // With the default 1048576, a size of 1048577 fails once limitMaxFileSize is on.
        if(limitMaxFileSize && size > maxFileSize)
            return false;
        else
            return true;
    }

    /**
     * The limit applies only when limitMinFileSize is set, and a size equal to minFileSize passes.
     */
    public final boolean checkMinFileSize(long size)
    {
        // E.g. with minFileSize 1000 and the limit on, 999 fails and 1000 passes.
        if(limitMinFileSize && size < minFileSize)
            return false;
        else
            return true;
    }

    /**
     * Reads no settings and returns true on every call.
     */
    public static boolean isAlwaysEnabled()
    {
        return true;
    }

    /**
     * With limitTotalSize off every resource is accepted. A size equal to maxTotalSize is still
     * accepted.
     */
    public final boolean acceptsResource(Project resource)
    {
        // With the default 104857600, a total of 104857601 is rejected while limitTotalSize is on.
        if(limitTotalSize && resource.getTotalBytes() > maxTotalSize)
            return false;
        else
            return true;
    }

    public final int getStartUrlCount()
    {
        return startUrlCount;
    }

    public final int getMaxLevels()
    {
        return maxLevels;
    }

    public final boolean isLimitFileCount()
    {
        return limitFileCount;
    }

    public final int getMaxPages()
    {
        return maxPages;
    }

    public final boolean isLimitTime()
    {
        return limitTime;
    }

    public final int getTimeLimit()
    {
        return timeLimit;
    }

    public final boolean isLimitTotalSize()
    {
        return limitTotalSize;
    }

    public final double getMaxTotalSize()
    {
        return maxTotalSize;
    }

    public final int getLinkDepth()
    {
        return linkDepth;
    }

    public final int getOrder()
    {
        return order;
    }

    public final void setOrder(int value)
    {
        order = value;
    }

    public final String getTitle()
    {
        return title;
    }

    public final String getUsername()
    {
        return username;
    }

    public final String getPassword()
    {
        return password;
    }

    public final boolean isUseRegex()
    {
        return useRegex;
    }

    public final boolean isUseHeaders()
    {
        return useHeaders;
    }

    public final boolean isUseLogging()
    {
        return useLogging;
    }

    public final int getFileMask()
    {
        return fileMask;
    }

    /**
     * Tests the fixed htmlOnlyExtensions array, not the editable htmlRules, so edited or loaded
     * rules never change its answer; name must start with the extension, as findWordAtStart
     * requires.
     */
    public final boolean isHtmlOnlyFile(String name)
    {
        for(int i = 0; i < htmlOnlyExtensions.length; i++)
            if(findWordAtStart(name, htmlOnlyExtensions[i]) != -1)
                return true;

        return false;
    }

    /**
     * Uses the editable htmlRules through containsMatch, so added rules count and disabled rules
     * still count as well.
     */
    public final boolean isPageFile(String name)
    {
        return containsMatch(htmlRules, name);
    }

    public final boolean isImageFile(String name)
    {
        return containsMatch(imageRules, name);
    }

    public final boolean isAudioFile(String name)
    {
        return containsMatch(audioRules, name);
    }

    public final boolean isVideoFile(String name)
    {
        return containsMatch(videoRules, name);
    }

    public final boolean isDocumentFile(String name)
    {
        return containsMatch(documentRules, name);
    }

    /**
     * Writes the fields in one fixed order with no names or markers, so load must read the same
     * types in the same order, and a new field has to go in at the same place in both. Returns
     * false on the first IOException, leaving a partly written file.
     */
    public final boolean save(RandomAccessFile output)
    {
        try
        {
            output.writeBoolean(useStartUrls);
            output.writeInt(startUrlCount);
            // Only the first startUrlCount URLs are written, and load reads back that many.
            for(int i = 0; i < startUrlCount; i++)
                output.writeUTF(startUrls[i]);

            output.writeUTF(username);
            output.writeUTF(password);
            output.writeUTF(saveFolder);
            output.writeUTF(title);
            output.writeInt(maxLevels);
            output.writeInt(attributeMask);
            output.writeBoolean(sameDomainOnly);
            output.writeBoolean(limitTotalSize);
            output.writeDouble(maxTotalSize);
            output.writeBoolean(limitFileCount);
            output.writeInt(maxPages);
            output.writeBoolean(limitMaxFileSize);
            output.writeDouble(maxFileSize);
            output.writeBoolean(limitMinFileSize);
            output.writeDouble(minFileSize);
            output.writeBoolean(limitTime);
            output.writeInt(timeLimit);
            output.writeInt(linkDepth);
            output.writeInt(spareDepth);
            output.writeInt(fileMask);
            output.writeBoolean(useRegex);
            output.writeBoolean(includeSubdomains);
            output.writeBoolean(useCache);
            output.writeInt(timeoutMs);
            output.writeInt(depthLimit);
            output.writeInt(minDepth);
            output.writeInt(minSize);
            output.writeInt(convertMode);
            output.writeInt(delayTimeout);
            output.writeInt(threadCount);
            output.writeBoolean(useCookies);
            output.writeInt(retryCount);
            output.writeBoolean(useRobots);
            output.writeInt(searchMode);
            output.writeBoolean(useAuth);
            output.writeInt(priority);
            output.writeBoolean(allowDuplicates);
            output.writeBoolean(useFilter);
            output.writeInt(agentType);
            output.writeInt(agentVersion);
            output.writeUTF(userAgent);
            output.writeInt(order);
            // counters is written as exactly 10 ints.
            for(int j = 0; j < 10; j++)
                output.writeInt(counters[j]);

            // Each category carries its own distinct code, which loadEntries checks on every
            // record, so these calls and those in load must pair the same list with the same code
            // and come in the same order.
            saveEntries(output, htmlRules, pageExtensions, 1);
            saveEntries(output, imageRules, imageExtensions, 2);
            saveEntries(output, audioRules, audioExtensions, 8);
            saveEntries(output, videoRules, videoExtensions, 16);
            saveEntries(output, scriptRules, scriptExtensions, 32);
            saveEntries(output, documentRules, documentExtensions, 128);
            saveEntries(output, archiveRules, archiveExtensions, 256);
            saveEntries(output, executableRules, executableExtensions, 64);
            // Filter rules are written in full, not as differences from a default.
            saveRules(output, rules);
            output.writeUTF(lastSavedPath);
            output.writeUTF(defaultPage);
            output.writeBoolean(useCustomPage);
            output.writeBoolean(followRedirect);
            output.writeBoolean(useDefaultHeaders);
            output.writeBoolean(useSitemap);
            output.writeBoolean(useDynamic);
            output.writeBoolean(useWhitelist);
            output.writeBoolean(useBlacklist);
            output.writeBoolean(useHeaderRules);
            output.writeBoolean(useMetaRules);
            output.writeInt(pauseSeconds);
            output.writeBoolean(useHeaders);
            output.writeUTF(headerText);
            output.writeBoolean(useLogging);
            return true;
        }
        catch(IOException e)
        {
            return false;
        }
    }

    // Writes only the differences to the default list: state 1 or 0 for added or changed entries, 2 for removed defaults.
    private boolean saveEntries(RandomAccessFile output, Vector list, String extensions[], int type)
    {
        try
        {
            // The baseline is rebuilt from the built-in array on each save, so editing an array
            // changes how files saved earlier load.
            Vector defaults = new Vector();
            fillRules(defaults, extensions);
            int currentCount = list.size();
            int defaultCount = defaults.size();
            int differences = 0;
            // First pass counts list entries with no default of the same text and enabled flag,
            // which covers added extensions and defaults whose flag was switched. Only text and
            // enabled decide, so changed min or max values alone do not count as a difference.
            for(int i = 0; i < currentCount; i++)
            {
                FileRule figureRule = (FileRule)list.get(i);
                if(figureRule != null && findEntry(defaults, figureRule, true) == null)
                    differences++;
            }

            // Second pass counts defaults whose text is missing from the list, whatever their
            // flag.
            for(int j = 0; j < defaultCount; j++)
            {
                FileRule defaultRule = (FileRule)defaults.get(j);
                if(defaultRule != null && findEntry(list, defaultRule, false) == null)
                    differences++;
            }

            // The count must equal the records written below, since loadEntries reads exactly that
            // many; the writing loops repeat the counting tests for that reason. Example:
            // htmlRules with "asp" disabled, "pl" removed and "xhtml" added gives 3 records: asp
            // with state 0, xhtml with 1, then pl with 2.
            output.writeInt(differences);
            for(int k = 0; k < currentCount; k++)
            {
                FileRule currentRule = (FileRule)list.get(k);
                if(currentRule == null || findEntry(defaults, currentRule, true) != null)
                    continue;
                int state = currentRule.enabled ? 1 : 0;
                // Record layout: type int, state byte, text, useMax, maxValue, useMin, minValue;
                // loadEntries reads the same seven values in this order.
                output.writeInt(type);
                output.writeByte(state);
                output.writeUTF(currentRule.text);
                output.writeBoolean(currentRule.useMax);
                output.writeDouble(currentRule.maxValue);
                output.writeBoolean(currentRule.useMin);
                output.writeDouble(currentRule.minValue);
            }

            for(int l = 0; l < defaultCount; l++)
            {
                FileRule missingRule = (FileRule)defaults.get(l);
                if(missingRule == null || findEntry(list, missingRule, false) != null)
                    continue;
                int state2 = 0;
                output.writeInt(type);
                // State 2 marks a default that the list no longer holds.
                output.writeByte(2);
                output.writeUTF(missingRule.text);
                output.writeBoolean(missingRule.useMax);
                output.writeDouble(missingRule.maxValue);
                output.writeBoolean(missingRule.useMin);
                output.writeDouble(missingRule.minValue);
            }

            clearVector(defaults);
            return true;
        }
        catch(IOException e)
        {
            return false;
        }
    }

    /**
     * Writes the list size, then for each rule include, scheme and the three patterns, the order
     * loadRules reads them in.
     */
    private static boolean saveRules(RandomAccessFile output, Vector list)
    {
        try
        {
            int count = list.size();
            output.writeInt(count);
            for(int i = 0; i < count; i++)
            {
                FilterSettings rule = (FilterSettings)list.get(i);
                if(rule == null)
                    continue;
                output.writeBoolean(rule.include);
                output.writeInt(rule.scheme);
                output.writeUTF(rule.server);
                output.writeUTF(rule.directory);
                output.writeUTF(rule.fileName);
            }

            return true;
        }
        catch(IOException e)
        {
            return false;
        }
    }

    /**
     * Reads fields in the order save wrote them, straight into this object, so after an
     * IOException the fields read so far keep their new values and the rest keep their old ones.
     * Extension differences and filter rules are applied on top of the current lists, so the
     * object should hold the defaults first, as after construction or setDefaults.
     */
    public final boolean load(RandomAccessFile input)
    {
        try
        {
            useStartUrls = input.readBoolean();
            startUrlCount = input.readInt();
            // The stored count must not exceed the 100 slots of startUrls; slots past it keep
            // their earlier values.
            for(int i = 0; i < startUrlCount; i++)
                startUrls[i] = input.readUTF();

            username = input.readUTF();
            password = input.readUTF();
            saveFolder = input.readUTF();
            title = input.readUTF();
            maxLevels = input.readInt();
            attributeMask = input.readInt();
            sameDomainOnly = input.readBoolean();
            limitTotalSize = input.readBoolean();
            maxTotalSize = input.readDouble();
            limitFileCount = input.readBoolean();
            maxPages = input.readInt();
            limitMaxFileSize = input.readBoolean();
            maxFileSize = input.readDouble();
            limitMinFileSize = input.readBoolean();
            minFileSize = input.readDouble();
            limitTime = input.readBoolean();
            timeLimit = input.readInt();
            linkDepth = input.readInt();
            spareDepth = input.readInt();
            fileMask = input.readInt();
            useRegex = input.readBoolean();
            includeSubdomains = input.readBoolean();
            useCache = input.readBoolean();
            timeoutMs = input.readInt();
            depthLimit = input.readInt();
            minDepth = input.readInt();
            minSize = input.readInt();
            convertMode = input.readInt();
            delayTimeout = input.readInt();
            threadCount = input.readInt();
            useCookies = input.readBoolean();
            retryCount = input.readInt();
            useRobots = input.readBoolean();
            searchMode = input.readInt();
            useAuth = input.readBoolean();
            priority = input.readInt();
            allowDuplicates = input.readBoolean();
            useFilter = input.readBoolean();
            agentType = input.readInt();
            agentVersion = input.readInt();
            userAgent = input.readUTF();
            order = input.readInt();
            for(int j = 0; j < 10; j++)
                counters[j] = input.readInt();

            // Codes and order match the saveEntries calls in save.
            loadEntries(input, htmlRules, 1);
            loadEntries(input, imageRules, 2);
            loadEntries(input, audioRules, 8);
            loadEntries(input, videoRules, 16);
            loadEntries(input, scriptRules, 32);
            loadEntries(input, documentRules, 128);
            loadEntries(input, archiveRules, 256);
            loadEntries(input, executableRules, 64);
            // Filter rules from the file are appended to the current ones, skipping any that
            // isSameAs a rule already present.
            loadRules(input, rules);
            lastSavedPath = input.readUTF();
            defaultPage = input.readUTF();
            useCustomPage = input.readBoolean();
            followRedirect = input.readBoolean();
            useDefaultHeaders = input.readBoolean();
            useSitemap = input.readBoolean();
            useDynamic = input.readBoolean();
            useWhitelist = input.readBoolean();
            useBlacklist = input.readBoolean();
            useHeaderRules = input.readBoolean();
            useMetaRules = input.readBoolean();
            pauseSeconds = input.readInt();
            useHeaders = input.readBoolean();
            headerText = input.readUTF();
            useLogging = input.readBoolean();
            // The lastSavedPath just read is replaced, so after a successful load it equals
            // saveFolder.
            lastSavedPath = saveFolder;
            return true;
        }
        catch(IOException e)
        {
            return false;
        }
    }

    /**
     * Applies saved differences to list: state 0 or 1 sets the enabled flag of the entry with that
     * text or adds a new rule, and state 2 removes the entry with that text.
     */
    private boolean loadEntries(RandomAccessFile input, Vector list, int type)
    {
        try
        {
            int count = input.readInt();
            // One scratch rule is reused for every record; additions get their own copy, so list
            // never holds the scratch object.
            FileRule rule = new FileRule();
            for(int i = 0; i < count; i++)
            {
                rule.reset();
                int entryType = input.readInt();
                byte state = input.readByte();
                rule.text = input.readUTF();
                rule.useMax = input.readBoolean();
                rule.maxValue = input.readDouble();
                rule.useMin = input.readBoolean();
                rule.minValue = input.readDouble();
                // All seven values are read before the type test, so a record of another category
                // is skipped without losing the stream position.
                if(entryType != type)
                    continue;
                if(state != 2)
                {
                    rule.enabled = state == 1;
                    // For an existing entry only enabled is updated; the min and max values just
                    // read are kept only when the rule is new.
                    FileRule existingRule = findEntry(list, rule, false);
                    if(existingRule != null)
                        existingRule.enabled = rule.enabled;
                    else
                    {
                        FileRule addedRule = new FileRule();
                        addedRule.copyFrom(rule);
                        if(!list.add(addedRule))
                            return false;
                    }
                } else
                {
                    // findEntry is called with match false, so the enabled value set here does not
                    // affect which entry is removed.
                    rule.enabled = true;
                    FileRule removedRule = findEntry(list, rule, false);
                    if(removedRule != null)
                        list.remove(removedRule);
                }
            }

            return true;
        }
        catch(IOException e)
        {
            return false;
        }
    }

    /**
     * Reads count filter rules into one reused scratch object and adds a copy to rules only when
     * none in list isSameAs it, so loading the same file twice does not duplicate rules.
     */
    private boolean loadRules(RandomAccessFile input, Vector list)
    {
        try
        {
            int count = input.readInt();
            FilterSettings rule = new FilterSettings();
            for(int i = 0; i < count; i++)
            {
                rule.include = input.readBoolean();
                rule.scheme = input.readInt();
                rule.server = input.readUTF();
                rule.directory = input.readUTF();
                rule.fileName = input.readUTF();
                FilterSettings existingRule = findRule(list, rule);
                if(existingRule == null)
                {
                    FilterSettings newRule = new FilterSettings();
                    newRule.copyFrom(rule);
                    rules.add(newRule);
                }
            }

            return true;
        }
        catch(IOException e)
        {
            return false;
        }
    }

    /**
     * Case is ignored for start URLs, saveFolder, userAgent, defaultPage and headerText, but not
     * for username, password, title and authHeader. spareDepth, counters and lastSavedPath
     * take no part in the comparison. Rule lists must match entry by entry in the same order.
     */
    public final boolean equalsSettings(CrawlSettings other)
    {
        if(useStartUrls != other.useStartUrls)
            return false;
        if(startUrlCount != other.startUrlCount)
            return false;
        // Only the first startUrlCount slots are compared, so unused slots may differ.
        for(int i = 0; i < startUrlCount; i++)
            if(startUrls[i].compareToIgnoreCase(other.startUrls[i]) != 0)
                return false;

        if(username.compareTo(other.username) != 0)
            return false;
        if(password.compareTo(other.password) != 0)
            return false;
        if(saveFolder.compareToIgnoreCase(other.saveFolder) != 0)
            return false;
        if(title.compareTo(other.title) != 0)
            return false;
        if(maxLevels != other.maxLevels)
            return false;
        if(attributeMask != other.attributeMask)
            return false;
        if(sameDomainOnly != other.sameDomainOnly)
            return false;
        if(limitTotalSize != other.limitTotalSize)
            return false;
        // Doubles are compared exactly, with no tolerance.
        if(maxTotalSize != other.maxTotalSize)
            return false;
        if(limitFileCount != other.limitFileCount)
            return false;
        if(maxPages != other.maxPages)
            return false;
        if(limitMaxFileSize != other.limitMaxFileSize)
            return false;
        if(maxFileSize != other.maxFileSize)
            return false;
        if(limitMinFileSize != other.limitMinFileSize)
            return false;
        if(minFileSize != other.minFileSize)
            return false;
        if(limitTime != other.limitTime)
            return false;
        if(timeLimit != other.timeLimit)
            return false;
        if(linkDepth != other.linkDepth)
            return false;
        if(fileMask != other.fileMask)
            return false;
        if(useRegex != other.useRegex)
            return false;
        if(includeSubdomains != other.includeSubdomains)
            return false;
        if(useCache != other.useCache)
            return false;
        if(timeoutMs != other.timeoutMs)
            return false;
        if(depthLimit != other.depthLimit)
            return false;
        if(minDepth != other.minDepth)
            return false;
        if(minSize != other.minSize)
            return false;
        if(convertMode != other.convertMode)
            return false;
        if(delayTimeout != other.delayTimeout)
            return false;
        if(threadCount != other.threadCount)
            return false;
        if(useCookies != other.useCookies)
            return false;
        if(retryCount != other.retryCount)
            return false;
        if(useRobots != other.useRobots)
            return false;
        if(searchMode != other.searchMode)
            return false;
        if(useAuth != other.useAuth)
            return false;
        if(priority != other.priority)
            return false;
        if(allowDuplicates != other.allowDuplicates)
            return false;
        if(useFilter != other.useFilter)
            return false;
        if(order != other.order)
            return false;
        if(agentType != other.agentType)
            return false;
        if(agentVersion != other.agentVersion)
            return false;
        if(userAgent.compareToIgnoreCase(other.userAgent) != 0)
            return false;
        if(defaultPage.compareToIgnoreCase(other.defaultPage) != 0)
            return false;
        if(useCustomPage != other.useCustomPage)
            return false;
        if(followRedirect != other.followRedirect)
            return false;
        if(useDefaultHeaders != other.useDefaultHeaders)
            return false;
        if(useSitemap != other.useSitemap)
            return false;
        if(useDynamic != other.useDynamic)
            return false;
        if(useWhitelist != other.useWhitelist)
            return false;
        if(useBlacklist != other.useBlacklist)
            return false;
        if(authHeader.compareTo(other.authHeader) != 0)
            return false;
        if(useHeaderRules != other.useHeaderRules)
            return false;
        if(useMetaRules != other.useMetaRules)
            return false;
        if(pauseSeconds != other.pauseSeconds)
            return false;
        if(useHeaders != other.useHeaders)
            return false;
        if(headerText.compareToIgnoreCase(other.headerText) != 0)
            return false;
        if(useLogging != other.useLogging)
            return false;
        // Category lists and filter rules are compared last, through sameRuleLists and sameRules.
        if(!sameRuleLists(htmlRules, other.htmlRules))
            return false;
        if(!sameRuleLists(imageRules, other.imageRules))
            return false;
        if(!sameRuleLists(audioRules, other.audioRules))
            return false;
        if(!sameRuleLists(videoRules, other.videoRules))
            return false;
        if(!sameRuleLists(scriptRules, other.scriptRules))
            return false;
        if(!sameRuleLists(documentRules, other.documentRules))
            return false;
        if(!sameRuleLists(archiveRules, other.archiveRules))
            return false;
        if(!sameRuleLists(executableRules, other.executableRules))
            return false;
        if(!sameRules(rules, other.rules))
            return false;
        else
            return true;
    }

    /**
     * Reports a difference when fileMask, useCache or timeoutMs differ; no other field is checked.
     */
    public final boolean differsInFileMask(CrawlSettings other)
    {
        if(fileMask != other.fileMask)
            return true;
        if(useCache != other.useCache)
            return true;
        if(timeoutMs != other.timeoutMs)
            return true;
        else
            return false;
    }

    /**
     * Compares title case-sensitively, the same way equalsSettings does.
     */
    public final boolean differsInTitle(CrawlSettings other)
    {
        if(title.compareTo(other.title) != 0)
            return true;
        else
            return false;
    }

    /**
     * Copies all 100 start URL slots, not just startUrlCount, and rebuilds each rule list in this
     * object's own Vectors with fresh rule objects, so later edits to the other object's rules do
     * not reach this one. Passing this object itself empties every rule list, because copyEntries
     * and copyRules clear the destination before reading the source.
     */
    public final void copyFrom(CrawlSettings other)
    {
        for(int i = 0; i < 100; i++)
            startUrls[i] = other.startUrls[i];

        startUrlCount = other.startUrlCount;
        useStartUrls = other.useStartUrls;
        username = other.username;
        password = other.password;
        saveFolder = other.saveFolder;
        title = other.title;
        maxLevels = other.maxLevels;
        attributeMask = other.attributeMask;
        sameDomainOnly = other.sameDomainOnly;
        limitTotalSize = other.limitTotalSize;
        maxTotalSize = other.maxTotalSize;
        limitFileCount = other.limitFileCount;
        maxPages = other.maxPages;
        limitMaxFileSize = other.limitMaxFileSize;
        maxFileSize = other.maxFileSize;
        limitMinFileSize = other.limitMinFileSize;
        minFileSize = other.minFileSize;
        limitTime = other.limitTime;
        timeLimit = other.timeLimit;
        linkDepth = other.linkDepth;
        spareDepth = other.spareDepth;
        fileMask = other.fileMask;
        useRegex = other.useRegex;
        includeSubdomains = other.includeSubdomains;
        useCache = other.useCache;
        timeoutMs = other.timeoutMs;
        depthLimit = other.depthLimit;
        minDepth = other.minDepth;
        minSize = other.minSize;
        convertMode = other.convertMode;
        delayTimeout = other.delayTimeout;
        threadCount = other.threadCount;
        useCookies = other.useCookies;
        retryCount = other.retryCount;
        useRobots = other.useRobots;
        searchMode = other.searchMode;
        useAuth = other.useAuth;
        priority = other.priority;
        allowDuplicates = other.allowDuplicates;
        useFilter = other.useFilter;
        agentType = other.agentType;
        agentVersion = other.agentVersion;
        userAgent = other.userAgent;
        order = other.order;
        // counters is copied element by element into this object's own array.
        for(int j = 0; j < 10; j++)
            counters[j] = other.counters[j];

        copyEntries(htmlRules, other.htmlRules);
        copyEntries(imageRules, other.imageRules);
        copyEntries(audioRules, other.audioRules);
        copyEntries(videoRules, other.videoRules);
        copyEntries(scriptRules, other.scriptRules);
        copyEntries(documentRules, other.documentRules);
        copyEntries(archiveRules, other.archiveRules);
        copyEntries(executableRules, other.executableRules);
        copyRules(rules, other.rules);
        lastSavedPath = other.lastSavedPath;
        defaultPage = other.defaultPage;
        useCustomPage = other.useCustomPage;
        followRedirect = other.followRedirect;
        useDefaultHeaders = other.useDefaultHeaders;
        useSitemap = other.useSitemap;
        useDynamic = other.useDynamic;
        useWhitelist = other.useWhitelist;
        useBlacklist = other.useBlacklist;
        authHeader = other.authHeader;
        useHeaderRules = other.useHeaderRules;
        useMetaRules = other.useMetaRules;
        pauseSeconds = other.pauseSeconds;
        useHeaders = other.useHeaders;
        headerText = other.headerText;
        useLogging = other.useLogging;
    }

    /**
     * Built-in extension arrays: setDefaults builds the category lists from them and saveEntries
     * measures differences against them, so editing one changes how existing saved files load.
     */
    String pageExtensions[] = {
        "htm", "html", "shtm", "shtml", "htms", "htmlx", "asp", "pl", "stm", "stml", 
        "idc", "htx", "xsp", "css", "xml", "rxml", "cfm", "cgi", "htmp", "php", 
        "php3", "nsf", "jsp", "aspx"
    };
    String imageExtensions[] = {
        "gif", "jpg", "jpeg", "png", "bmp", "tif", "tiff", "xbm", "fif"
    };
    String audioExtensions[] = {
        "au", "wav", "mid", "midi", "mp3", "m3u", "riff", "mp2"
    };
    String videoExtensions[] = {
        "mpg", "mpeg", "avi", "ani", "mov", "fli", "flc"
    };
    String scriptExtensions[] = {
        "js", "class"
    };
    String documentExtensions[] = {
        "doc", "pdf", "txt", "text", "wrl", "xls", "xlw"
    };
    String archiveExtensions[] = {
        "zip", "arc", "gz", "z", "arj", "lha", "lay", "lei", "rar", "cab", 
        "tar"
    };
    String executableExtensions[] = {
        "swf", "exe"
    };
    /**
     * A fixed set read only by isHtmlOnlyFile; no rule list is built from it.
     */
    String htmlOnlyExtensions[] = {
        "htm", "html", "shtm", "shtml", "css"
    };
    /**
     * 100 slots; only the first startUrlCount are saved, loaded and compared.
     */
    String startUrls[];
    int startUrlCount;
    boolean useStartUrls;
    String username;
    String password;
    String saveFolder;
    String title;
    int maxLevels;
    int attributeMask;
    boolean sameDomainOnly;
    boolean limitTotalSize;
    double maxTotalSize;
    boolean limitFileCount;
    int maxPages;
    boolean limitMaxFileSize;
    double maxFileSize;
    boolean limitMinFileSize;
    double minFileSize;
    boolean limitTime;
    int timeLimit;
    int linkDepth;
    int spareDepth;
    int fileMask;
    boolean useRegex;
    boolean includeSubdomains;
    boolean useCache;
    int timeoutMs;
    int depthLimit;
    int minDepth;
    int minSize;
    int convertMode;
    int delayTimeout;
    int threadCount;
    boolean useCookies;
    int retryCount;
    boolean useRobots;
    int searchMode;
    boolean useAuth;
    int priority;
    boolean allowDuplicates;
    boolean useFilter;
    int agentType;
    int agentVersion;
    String userAgent;
    int order;
    /**
     * 10 entries that are saved, loaded and copied but ignored by equalsSettings.
     */
    int counters[];
    /**
     * One FileRule list per built-in extension array; the save format tags each list's records
     * with its own type code.
     */
    Vector htmlRules;
    Vector imageRules;
    Vector audioRules;
    Vector videoRules;
    Vector scriptRules;
    Vector documentRules;
    Vector archiveRules;
    Vector executableRules;
    /**
     * The FilterSettings list that matchesRules evaluates.
     */
    Vector rules;
    /**
     * Set from saveFolder after each successful load and ignored by equalsSettings.
     */
    String lastSavedPath;
    String defaultPage;
    boolean useCustomPage;
    boolean followRedirect;
    boolean useDefaultHeaders;
    boolean useSitemap;
    boolean useDynamic;
    boolean useWhitelist;
    boolean useBlacklist;
    String authHeader;
    boolean useHeaderRules;
    boolean useMetaRules;
    int pauseSeconds;
    boolean useHeaders;
    String headerText;
    boolean useLogging;
}
