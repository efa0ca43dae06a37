/*
 * Runs the pager's browser tests. start launches the example server on a free port and one
 * headless Chromium that every test shares, and stop closes both. Each test loads a page, acts
 * through Selenium on elements found by their ZK widget's uuid, and then calls expect. expect
 * polls a JavaScript expression until ZK is idle and its text matches. Most checks read STATE,
 * such as "2 / 3 [++++] Item 16..Item 30" for page 2 of 3 with all four buttons enabled.
 */
package teltavel.paging;

import static org.junit.Assert.assertEquals;

import java.time.Duration;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.select.SelectorComposer;
import org.zkoss.zk.ui.select.annotation.Listen;
import org.zkoss.zk.ui.select.annotation.Wire;

import teltavel.example.Launcher;

/**
 * Drives the pager in Debian's headless Chromium through the add-on and the macro template, on
 * the example page (index.zul) and the tiny pages beside it.
 */
public class TeltaVelTest {
    /**
     * Defines w(id), the widget of a ZK id; opts(id), a select's options and its selected one;
     * img(id), the file name of the image a button shows.
     */
    private static final String PRELUDE = "var w = function (id) { return zk.Widget.$(jq('$' + id)); };"
            + "var opts = function (id) { var n = w(id).$n();"
            + " return jq(n).find('option').map(function () { return this.text; }).get().join(' ')"
            + " + ' | ' + n.options[n.selectedIndex].text; };"
            + "var img = function (id) { return w(id).$n().querySelector('img').src.replace(/;.*/, '').replace(/.*\\//, ''); };";
    /**
     * A JavaScript array of button ids in first, previous, next, last order, so STATE's flags and
     * IMAGES' names follow that order.
     */
    private static final String BUTTONS = "['firstBtn', 'prevBtn', 'nextBtn', 'lastBtn']";
    /** True when ZK has no request pending, queued or in flight. */
    private static final String IDLE = "window.zAu && !zAu.processing() && !zAu.getAuRequests(zk.Desktop.$()).length";
    /** Box / total, the first, previous, next and last buttons (+ enabled, - disabled), and the items shown. */
    private static final String STATE = "w('txtPageIndex').$n().value + ' / ' + w('lblTotalPage').getValue() + ' ['"
            + " + " + BUTTONS + ".map(function (b) { return w(b).$n().disabled ? '-' : '+'; }).join('')"
            + " + ']' + (jq('$items').length ? ' ' + jq('$items .z-listcell').first().text() + '..' + jq('$items .z-listcell').last().text() : '')";
    /**
     * Gives the four buttons' image file names joined by spaces.
     */
    private static final String IMAGES = BUTTONS + ".map(img).join(' ')";
    private static final String DETAIL = "w('detailLab').getValue()";

    /**
     * Static because the server and browser are started once for the whole class; base ends with a
     * slash so page names can be appended.
     */
    private static Server server;
    private static WebDriver driver;
    private static String base;

    /** Feeds the pager of feed.zul from the application. */
    public static class Feed extends SelectorComposer<Component> {
        private static final long serialVersionUID = 1L;
        @Wire
        private TeltaVel pager;

        @Listen("onClick = #feed")
        public void feed() {
            // With 100 items of 20 there are 5 pages, so active page 2 is shown as "3 / 5".
            pager.setTotalSize(100);
            pager.setPageSize(20);
            pager.setActivePage(2);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets Jetty choose a free port, so the real port is read back from the server's
        // first connector.
        server = Launcher.start(0);
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
        // The driver and browser are expected at these fixed paths.
        System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
        ChromeOptions options = new ChromeOptions();
        options.setBinary("/usr/bin/chromium");
        options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking");
        driver = new ChromeDriver(options);
    }

    @AfterClass
    public static void stop() throws Exception {
        // driver is null if the ChromeDriver constructor threw, and then there is no browser to
        // quit.
        if (driver != null) {
            driver.quit();
        }
        server.stop();
    }

    @Test
    public void putOnPage() {
        driver.get(base + "index.zul");
        // index.zul shows 31 items at 15 a page, so there are 3 pages and both backward buttons
        // start disabled.
        expect("1 / 3 [--++] Item 1..Item 15");
        expect("5 15 20 25 40 | 15", "opts('pageSizeLst')");
        expect("false", "jq(w('pageActiveLst').$n()).is(':visible')");
        expect("\"\uf021\" FontAwesome", "(function (s) { return s.content + ' ' + s.fontFamily; })"
                + "(getComputedStyle(w('reloadBtn').$n(), '::before'))");
        expect("Displaying 1 of 15 of 31 items", DETAIL);
    }

    @Test
    public void malformedPageSizeArrStopsPage() {
        driver.get(base + "badsizes.zul");
        // The expression keeps the message box text from just after its first ": " up to and
        // including the first "!".
        expect("5, x: Incorrect pageSizeArr property of teltavel component!",
                "(function (t) { return t.substring(t.indexOf(': ') + 2, t.indexOf('!') + 1); })(jq('.z-messagebox').text())");
    }

    @Test
    public void feedFromApplication() {
        driver.get(base + "feed.zul");
        // feed.zul has no items listbox, so STATE ends after the button flags.
        expect("0 / 0 [----]");
        click("feed");
        expect("3 / 5 [++++]");
    }

    @Test
    public void moveWithButtons() {
        driver.get(base + "index.zul");
        click("nextBtn");
        expect("2 / 3 [++++] Item 16..Item 30");
        click("lastBtn");
        expect("3 / 3 [++--] Item 31..Item 31");
        click("prevBtn");
        expect("2 / 3 [++++] Item 16..Item 30");
        click("firstBtn");
        expect("1 / 3 [--++] Item 1..Item 15");
    }

    @Test
    public void doubleClickOnNextStopsAtLastPage() {
        driver.get(base + "index.zul");
        click("nextBtn");
        expect("2 / 3 [++++] Item 16..Item 30");
        // Both clicks of the double click arrive while on page 2, yet the pager must end on page 3
        // and not move past it.
        new Actions(driver).doubleClick(element("nextBtn")).perform();
        expect("3 / 3 [++--] Item 31..Item 31");
    }

    @Test
    public void typePageNumber() {
        driver.get(base + "index.zul");
        type("2", Keys.ENTER);
        expect("2 / 3 [++++] Item 16..Item 30");
        // A number beyond the last page, committed by leaving the box, lands on page 3.
        type("99", Keys.TAB);
        expect("3 / 3 [++--] Item 31..Item 31");
        // An empty box leaves the text empty but keeps page 3.
        type("", Keys.ENTER);
        expect(" / 3 [++--] Item 31..Item 31");
        // Had the empty box moved the pager, previous would not lead to page 2.
        click("prevBtn");
        expect("2 / 3 [++++] Item 16..Item 30");
    }

    @Test
    public void choosePageFromList() {
        driver.get(base + "settings.zul");
        // settings.zul hides the page box and the total label but shows the page list. STATE still
        // reads the hidden elements.
        expect("false false 1 2 3 | 1", "jq(w('txtPageIndex').$n()).is(':visible') + ' '"
                + " + jq(w('lblTotalPage').$n()).is(':visible') + ' ' + opts('pageActiveLst')");
        choose("pageActiveLst", "3");
        expect("3 / 3 [++--] Item 31..Item 31");
        expect("1 2 3 | 3", "opts('pageActiveLst')");
    }

    @Test
    public void changePageSize() {
        driver.get(base + "index.zul");
        click("nextBtn");
        expect("2 / 3 [++++] Item 16..Item 30");
        choose("pageSizeLst", "5");
        // At 5 a page, 31 items make 7 pages, and page 2 now starts at index 5, so it shows Item 6
        // to Item 10.
        expect("2 / 7 [++++] Item 6..Item 10");
        click("lastBtn");
        expect("7 / 7 [++--] Item 31..Item 31");
        choose("pageSizeLst", "40");
        // 40 a page holds all 31 items, so the only page is page 1.
        expect("1 / 1 [----] Item 1..Item 31");
        expect("Displaying 1 of 31 of 31 items", DETAIL);
    }

    @Test
    public void reloadPostsCurrentPage() {
        driver.get(base + "index.zul");
        click("nextBtn");
        expect("2 / 3 [++++] Item 16..Item 30");
        // Marks a rendered cell; the mark disappears only if reload renders the listbox again.
        js("jq('$items .z-listcell').first().attr('data-stale', 'true')");
        click("reloadBtn");
        expect("0", "jq('[data-stale]').length");
        expect("2 / 3 [++++] Item 16..Item 30");
    }

    @Test
    public void showDetailText() {
        driver.get(base + "index.zul");
        click("nextBtn");
        expect("Displaying 16 of 30 of 31 items", DETAIL);
        driver.get(base + "settings.zul");
        choose("pageActiveLst", "2");
        // settings.zul's detail text is written differently from index.zul's.
        expect("16-30 / 31", DETAIL);
    }

    @Test
    public void reset() {
        driver.get(base + "index.zul");
        choose("pageSizeLst", "20");
        click("nextBtn");
        // At 20 a page, 31 items make 2 pages.
        expect("2 / 2 [++--] Item 21..Item 31");
        click("resetBtn");
        // Reset returns to page 1 with 5 a page, not with the 15 the page starts with.
        expect("1 / 7 [--++] Item 1..Item 5");
        expect("5 15 20 25 40 | 5", "opts('pageSizeLst')");
    }

    @Test
    public void buttonImages() {
        driver.get(base + "index.zul");
        expect("pagination_first_dis.png pagination_prev_dis.png pagination_next.png pagination_last.png", IMAGES);
        // naturalWidth is above zero only for images the browser actually loaded.
        expect("true", BUTTONS + ".every(function (b) { return w(b).$n().querySelector('img').naturalWidth > 0; })");
        click("lastBtn");
        expect("pagination_first.png pagination_prev.png pagination_next_dis.png pagination_last_dis.png", IMAGES);
        driver.get(base + "settings.zul");
        // settings.zul gives the next button its own images.
        expect("custom_next.png", "img('nextBtn')");
        choose("pageActiveLst", "3");
        expect("custom_next_dis.png", "img('nextBtn')");
    }

    /** Waits until ZK is idle and the pager's STATE reads as expected. */
    private static void expect(String expected) {
        expect(expected, STATE);
    }

    /** Waits until ZK is idle and the expression, run in the page, reads as expected. */
    private static void expect(String expected, String expression) {
        // The script returns null while ZK is busy, so a half-updated page never matches. String()
        // lets booleans and numbers compare as text.
        String script = "if (!(" + IDLE + ")) return null; " + PRELUDE + " return String(" + expression + ");";
        try {
            new WebDriverWait(driver, Duration.ofSeconds(10)).until(d -> expected.equals(js(script)));
        } catch (TimeoutException e) {
            // After the 10-second wait runs out, the script runs once more so the failure message
            // shows the actual value.
            assertEquals(expected, js(script));
        }
    }

    private static Object js(String script) {
        return ((JavascriptExecutor) driver).executeScript(script);
    }

    private static WebElement element(String id) {
        // ZK ids are not DOM ids; the widget's uuid is the id of its DOM node.
        return driver.findElement(By.id((String) js(PRELUDE + " return w('" + id + "').uuid;")));
    }

    private static void click(String id) {
        element(id).click();
    }

    private static void choose(String id, String label) {
        new Select(element(id)).selectByVisibleText(label);
    }

    /** Replaces the page box's text and ends with the given key. */
    private static void type(String text, Keys end) {
        // Ctrl+A and Backspace clear the box first; the end key then commits the value.
        element("txtPageIndex").sendKeys(Keys.chord(Keys.CONTROL, "a"), Keys.BACK_SPACE, text, end);
    }
}
