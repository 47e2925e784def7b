/*
 * Drives each applet action through SetupPage, as a page's JavaScript would, and checks three
 * effects: the request file in the setup folder, the addresses the applet asked the page to show,
 * and the variables, cookies and calls it left in the window. Each test points java.io.tmpdir at a
 * fresh temporary folder and restores it afterwards, so requests and stored state never carry over
 * between tests. open() builds a page with common parameters and runs init(). script() adds
 * AutoStart=false so the applet waits for calls instead of acting on its own. Every page is kept
 * and destroyed after the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import netscape.javascript.JSObject;

/** Drives the real applet in the example's page, with the extension stand-in answering from the setup directory. */
public class dsSetupAppletTest {
    private static final String PAGE = "https://portal.example.test/dana-na/setup.cgi";

    @Rule
    public TemporaryFolder setupDirectory = new TemporaryFolder();
    private final String tmpdir = System.getProperty("java.io.tmpdir");
    private final List<SetupPage> pages = new ArrayList<SetupPage>();

    @Before
    public void useSetupDirectory() {
        // The temporary folder is new for each test, so a request file found later can only come
        // from this test.
        System.setProperty("java.io.tmpdir", setupDirectory.getRoot().getPath());
    }

    @After
    public void closePages() {
        for (SetupPage page : pages) {
            // Destroying every page ends its helper threads before the next test looks for them.
            page.applet.destroy();
        }
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /** The page at this address with the usual parameters, then these, its applet initialized. */
    private SetupPage open(String address, String... arguments) throws Exception {
        // These come first, so a test argument with the same name replaces a default, as
        // script("ProductName=") does.
        List<String> all = new ArrayList<String>(Arrays.asList("enable_logging=0", "ProductName=Client", "DSSETUP_ALL_PARAMS=ProductName"));
        all.addAll(Arrays.asList(arguments));
        SetupPage page = new SetupPage(address, all.toArray(new String[0]));
        pages.add(page);
        page.applet.init();
        return page;
    }

    /** A page whose applet waits for JavaScript calls. */
    private SetupPage script(String... arguments) throws Exception {
        List<String> all = new ArrayList<String>(Arrays.asList(arguments));
        // Put at the front so a test could still override it with its own AutoStart.
        all.add(0, "AutoStart=false");
        return open(PAGE, all.toArray(new String[0]));
    }

    /** Where the extension stand-in keeps the argument and request that last went out to it. */
    private File requestFile() {
        return new File(setupDirectory.getRoot(), "PulseExt.request");
    }

    private String request() throws Exception {
        return new String(Files.readAllBytes(requestFile().toPath()), "UTF-8");
    }

    private boolean requestSent() {
        // The folder starts empty in each test, so an absent file means no request went out since
        // the test began or since the file was deleted.
        return requestFile().exists();
    }

    private static Object cookies(SetupPage page) {
        return ((JSObject) page.window.getMember("document")).getMember("cookie");
    }

    private static String method(String name) {
        // Surrounded by newlines so that, for example, method("signoff") matches only a whole line
        // and not a longer method name.
        return "\nDSSETUP_METHOD_NAME=" + name + "\n";
    }

    @Test
    public void testPageRedirectsWithoutAction() throws Exception {
        SetupPage page = open(PAGE, "TestJavaApplet=true", "ReDirectUrl=dana/home.cgi");
        // The expected address puts the redirect under the host root, not under the page's folder
        // as plain URL resolution would.
        assertEquals(Collections.singletonList("https://portal.example.test/dana/home.cgi _self"), page.shown);
        assertFalse(requestSent());
    }

    @Test
    public void autoStartRunsActionAndRedirects() throws Exception {
        SetupPage page = open(PAGE, "StartSessionReDir=dana/started.cgi");
        assertTrue(request().contains(method("startSession")));
        assertEquals(Collections.singletonList("https://portal.example.test/dana/started.cgi _self"), page.shown);
        assertEquals(1, page.window.getMember("dsJuniperSetupReady"));

        // Reuses the setup folder, so request() now reads the uninstall request that replaced the
        // earlier one.
        page = open(PAGE, "Action=uninstall", "StartSessionReDir=/started", "UninstallReDir=/dana/bye.cgi");
        assertTrue(request().contains(method("uninstall")));
        assertEquals(Collections.singletonList("https://portal.example.test/dana/bye.cgi _self"), page.shown);

        // With callSessionStarted the test expects a call to the page function, recorded in the
        // window's text, and no redirect.
        page = open(PAGE, "StartSessionReDir=/started", "callSessionStarted=1");
        assertTrue(page.shown.isEmpty());
        assertTrue(page.window.toString().contains("called sessionStarted()"));
    }

    @Test
    public void autoStartReportsExtensionThatCannotRun() throws Exception {
        File extension = new File(getClass().getResource("PulseExt.exe").toURI());
        File away = new File(extension.getPath() + ".away");
        // Moves the executable out of the test classes so the applet cannot run it; finally puts
        // it back even if open throws.
        assertTrue(extension.renameTo(away));
        SetupPage page;
        try {
            page = open(PAGE, "StartSessionReDir=/started");
        } finally {
            away.renameTo(extension);
        }
        assertEquals(-1, page.window.getMember("dsJuniperSetupReady"));
        // An applet that cannot run the executable must leave the setup folder empty.
        assertEquals(0, setupDirectory.getRoot().list().length);

        // A regular file as tmpdir gives the applet a setup directory it cannot use.
        System.setProperty("java.io.tmpdir", setupDirectory.newFile("not-a-directory").getPath());
        page = open(PAGE, "StartSessionReDir=/started");
        assertEquals(-1, page.window.getMember("dsJuniperSetupReady"));
        assertTrue(page.shown.isEmpty());
    }

    @Test
    public void scriptModeWaitsForCallsUntilDestroyed() throws Exception {
        SetupPage page = script();
        assertEquals(1, page.call("isReady"));
        assertEquals(1, page.window.getMember("dsSetupAppletReady"));
        List<Thread> helpers = new ArrayList<Thread>();
        // Scans every live thread of the helper class; threads from earlier tests are already
        // ended by closePages, so exactly one should belong to this page.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof dsSetupApplet.dsJSThread && thread.isAlive()) {
                helpers.add(thread);
            }
        }
        assertEquals(1, helpers.size());
        assertFalse(requestSent());
        page.applet.destroy();
        // Gives destroy five seconds to end the helper before asserting it is gone.
        helpers.get(0).join(5000);
        assertFalse(helpers.get(0).isAlive());
    }

    @Test
    public void startSessionRedirects() throws Exception {
        SetupPage page = script("StartSessionReDir=/dana/started.cgi");
        // Actions answer 0 on success and 1 on failure, as the assertions throughout expect.
        assertEquals(0, page.call("startSession"));
        assertTrue(request().contains(method("startSession")));
        assertEquals(Collections.singletonList("https://portal.example.test/dana/started.cgi _self"), page.shown);
    }

    @Test
    public void uninstallRedirectsToUninstallPage() throws Exception {
        SetupPage page = script("StartSessionReDir=/started", "UninstallReDir=bye.cgi");
        assertEquals(0, page.call("uninstall"));
        assertTrue(request().contains(method("uninstall")));
        assertEquals(Collections.singletonList("https://portal.example.test/bye.cgi _self"), page.shown);
    }

    @Test
    public void signOffEndsSessionAndFailsWithoutOne() throws Exception {
        SetupPage page = script();
        page.call("startSession");
        assertEquals(0, page.call("signOff"));
        assertTrue(request().contains(method("signoff")));
        // The session already ended, so a second signOff fails.
        assertEquals(1, page.call("signOff"));
    }

    @Test
    public void setPreauthCookieSendsPageCookies() throws Exception {
        SetupPage page = script("document.cookie=a=1", "document.cookie=DSPREAUTH=abc123");
        assertEquals(0, page.call("setPreauthCookie"));
        // The window's cookie text joins name=value pairs with "; " in assignment order, and the
        // request is expected to carry exactly that text.
        assertTrue(request().contains(method("setPreauthCookie") + "Cookies=a=1; DSPREAUTH=abc123\n"));
    }

    @Test
    public void getPreauthCookieWritesItIntoThePage() throws Exception {
        // A first page hands the cookie over; the second page starts with no cookie and must get
        // it back from state kept in the setup folder.
        script("document.cookie=DSPREAUTH=abc123").call("setPreauthCookie");
        SetupPage page = script();
        assertEquals(0, page.call("getPreauthCookie"));
        assertEquals("DSPREAUTH=abc123", cookies(page));
        // Expiry is expected five years after the current year; the day and month are not checked.
        int expiryYear = Calendar.getInstance().get(Calendar.YEAR) + 5;
        String cookie = page.window.toString();
        assertTrue(cookie, cookie.contains("document.cookie = DSPREAUTH=abc123;path=/dana-na/;expires="));
        assertTrue(cookie, cookie.contains("-" + expiryYear + " "));
        assertTrue(cookie, cookie.contains(" GMT;secure\n"));
    }

    @Test
    public void waitPreauthCookieSucceedsOnceCookieIsHandedOver() throws Exception {
        SetupPage page = script("document.cookie=DSPREAUTH=abc123");
        // Before any setPreauthCookie, waiting 10 fails with 1; the same wait succeeds once the
        // cookie has been handed over.
        assertEquals(1, page.call("waitPreauthCookie", "10"));
        assertTrue(request().contains(method("waitPreauthCookie")));
        page.call("setPreauthCookie");
        assertEquals(0, page.call("waitPreauthCookie", "10"));
    }

    @Test
    public void removePreauthCookieForgetsIt() throws Exception {
        SetupPage page = script("document.cookie=DSPREAUTH=abc123");
        page.call("setPreauthCookie");
        assertEquals(0, page.call("removePreauthCookie"));
        assertTrue(request().contains(method("removePreauthCookie")));
        // After removal, the wait fails again as it did before any handover.
        assertEquals(1, page.call("waitPreauthCookie", "10"));
    }

    @Test
    public void retrieveDataReturnsWholeAnswer() throws Exception {
        SetupPage page = script();
        page.call("startSession");
        // retrieveData answers with the extension's whole reply text, return code line included,
        // not just the value of Session.
        assertEquals("Session=portal.example.test Client\nDSSETUP_RETURN_CODE=0\n", page.call("retrieveData", "Session"));
        assertTrue(request().contains(method("retrieveData|Session")));
    }

    @Test
    public void invokeMethodRunsNamedActionAndReportsUnknownOne() throws Exception {
        SetupPage page = script();
        page.call("startSession");
        assertEquals(0, page.call("invokeMethod", "signOffFromHost", "result"));
        assertTrue(request().contains(method("signOffFromHost")));

        // Deleting the request file lets requestSent() show that the unknown action sent nothing.
        requestFile().delete();
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Captures error output for the invalidAction message; finally restores System.err even if
        // the call throws.
        System.setErr(new PrintStream(errors, true));
        try {
            page.call("invokeMethod", "noSuchAction", "result");
        } finally {
            System.setErr(err);
        }
        assertTrue(errors.toString().contains("invalidAction: noSuchAction"));
        assertFalse(requestSent());
    }

    @Test
    public void setProxyGoesOutWithLaterRequests() throws Exception {
        SetupPage page = script("BrowserProxy=old:1", "BrowserProxySettings=auto");
        assertEquals(0, page.call("setProxy", "proxy.test:8080"));
        page.call("startSession");
        String request = request();
        // The new proxy must replace the page's old:1 both inside the semicolon list and on its
        // own line, and BrowserProxySettings is expected to be emptied.
        assertTrue(request, request.contains(";BrowserProxy=proxy.test:8080;"));
        assertTrue(request, request.contains("\nBrowserProxy=proxy.test:8080\nBrowserProxySettings=\n"));
    }

    @Test
    public void reportsJvmVendorAndVersion() throws Exception {
        SetupPage page = script();
        assertEquals(System.getProperty("java.vendor"), page.call("getVendor"));
        assertEquals(System.getProperty("java.version"), page.call("getVersion"));
    }

    @Test
    public void commandLinePrintsName() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            dsSetupApplet.main(new String[0]);
            dsSetupAppletImpl.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Both entry points print the same name; carriage returns are dropped so platform line
        // separators still compare.
        assertEquals("dsSetupApplet\ndsSetupApplet\n", printed.toString().replace("\r", ""));
    }

    @Test
    public void invalidParameterFailsAction() throws Exception {
        // A path step '/../' or angle brackets in ProductName make the action fail before anything
        // is sent.
        assertEquals(1, script("ProductName=Client/../x").call("startSession"));
        assertEquals(1, script("ProductName=Client<x>").call("startSession"));
        assertFalse(requestSent());
    }

    @Test
    public void forwardsListedParametersAndNumberedOnes() throws Exception {
        // Listed names go out in listed order after Requester, and Missing is skipped. &#34; and
        // &#39; decode to " and '. Numbering stops at the first gap, so Parameter3 is never sent
        // because Parameter2 is absent.
        script("DSSETUP_ALL_PARAMS=ProductName;BrowserType;Extra;Missing", "Extra=1", "BrowserType=firefox",
                "Parameter0=say &#34;hi&#34;", "Parameter1=it&#39;s", "Parameter3=after a gap").call("startSession");
        String request = request();
        assertTrue(request, request.contains("\nRequester=java\nProductName=Client\nExtra=1\n"
                + "Parameter0=say \"hi\";BrowserType=firefox;BrowserProxy=;BrowserProxySettings=\nParameter1=it's\n"));
        assertFalse(request, request.contains("Missing") || request.contains("Parameter3"));

        // Built directly to avoid open()'s DSSETUP_ALL_PARAMS; with no Parameter0 and no user
        // agent the list starts empty and the browser type defaults to ie.
        SetupPage page = new SetupPage(PAGE, "enable_logging=0", "ProductName=Client", "AutoStart=false");
        pages.add(page);
        page.applet.init();
        page.call("startSession");
        assertTrue(request().contains("\nRequester=java\nParameter0=;BrowserType=ie;"));
    }

    @Test
    public void browserTypeComesFromUserAgent() throws Exception {
        // The agent can come from UserAgent or HTTP_USER_AGENT; an agent with no known browser, or
        // none at all, gives ie.
        String[][] cases = {
            { "UserAgent=Mozilla/5.0 Firefox/115.0", "firefox" },
            { "HTTP_USER_AGENT=Mozilla/5.0 Chrome/120.0", "chrome" },
            { "UserAgent=Mozilla/4.0 (compatible; MSIE 8.0)", "ie" },
            { "Unrelated=1", "ie" },
        };
        for (String[] browser : cases) {
            script(browser[0]).call("startSession");
            assertTrue(browser[0], request().contains("\nBrowserType=" + browser[1] + "\n"));
        }
    }

    @Test
    public void productNameOrManifestIsRequired() throws Exception {
        assertEquals(1, script("ProductName=").call("startSession"));
        assertFalse(requestSent());
        // An empty ProductName is accepted once ProductManifest is set and listed for forwarding.
        assertEquals(0, script("ProductName=", "ProductManifest=client.xml", "DSSETUP_ALL_PARAMS=ProductManifest").call("startSession"));
    }

    @Test
    public void stopFileStopsEveryAction() throws Exception {
        // A stop file in the setup folder makes every action, with or without a session, fail and
        // send nothing.
        setupDirectory.newFile("PulseSetup.stop");
        SetupPage page = script("document.cookie=DSPREAUTH=abc123");
        assertEquals(1, page.call("startSession"));
        assertEquals(1, page.call("setPreauthCookie"));
        assertFalse(requestSent());
    }

    @Test
    public void liveConnectSkippedOnLogoutAndUninstallPages() throws Exception {
        for (String address : new String[] { PAGE + "?p=logout", PAGE + "?uninstall=1" }) {
            // On logout or uninstall pages the applet is expected not to touch the window: no
            // ready flag and no cookies read, so the request carries an empty Cookies line.
            SetupPage page = open(address, "AutoStart=false", "document.cookie=DSPREAUTH=abc123");
            assertEquals(null, page.window.getMember("dsSetupAppletReady"));
            page.call("startSession");
            assertTrue(request().contains("\nCookies=\n"));
        }
    }

    @Test
    public void preauthCookieIsEscapedForJavaScript() throws Exception {
        // Quotes, a backslash and angle brackets in the stored cookie must be escaped by the
        // applet so that the window's string parsing returns exactly the original text.
        Files.write(new File(setupDirectory.getRoot(), "PulseExt.state").toPath(), "DSPREAUTH=it's \"a\" \\b<c>\n".getBytes("UTF-8"));
        SetupPage page = script();
        assertEquals(0, page.call("getPreauthCookie"));
        assertEquals("DSPREAUTH=it's \"a\" \\b<c>", cookies(page));
    }
}
