/*
 * Starts one OrgInfo web server for the whole class and checks its tree and pages over HTTP.
 * start() writes a properties file that points the server's port and file folder at a JUnit
 * temporary directory, zips two sample folders into that directory and feeds each archive, plus a
 * third path with no archive written, to Server.process_one on one shared root before starting the
 * server. Tests then either inspect the shared root directly or fetch pages through get and text,
 * using the shared port.
 */
package net.os10000.bldsys.app_orginfo;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;
import net.os10000.bldsys.mod_orgchart2.Org;

/** The OrgInfo server as Server.main joins it, on the sample archives in src/test/resources/sample. */
public class ServerTest {
    /**
     * Node paths are comma-separated names: Top, an archive name, then a node in it. ACTUAL writes
     * its commas as %2C so it can sit inside a URL path segment.
     */
    static final String PLAN = "Top,260101-plan,Board";
    static final String ACTUAL = "Top%2C260301-actual~reorg%2CBoard";
    @TempDir static Path dir;
    static Node root;
    static int port;

    /** Zips the directory sample/<name> to <name>.zip in dir, as the archives are delivered. */
    static String zip(String name) throws Exception {
        File zip = dir.resolve(name + ".zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Each entry takes only the file's own name, so the archive is flat; a subfolder in
            // the sample would make readAllBytes fail.
            for (File f : new File("src/test/resources/sample/" + name).listFiles()) {
                out.putNextEntry(new ZipEntry(f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
            }
        }
        return zip.getPath();
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port; the socket is closed at once so the server
        // can bind that same number.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        File settings = dir.resolve("app_orginfo.properties").toFile();
        try (FileWriter w = new FileWriter(settings)) {
            w.write("net.os10000.bldsys.mod_webserver.Server.port=" + port + "\n");
            w.write("net.os10000.bldsys.app_orginfo.Serv.files=" + dir.toString().replace("\\", "/") + "\n");
        }
        Properties.load(settings.getPath());
        Logger logger = new Logger("test");
        // Every archive is added below this root's "Top" child, which is where the tests look for
        // them.
        root = new Node(null, "Root", 0.0, "top", "(null)", "Top");
        Server.process_one(root, zip("260101-plan"), logger);
        Server.process_one(root, zip("260301-actual~reorg"), logger);
        // No archive with this name is written, and the first test expects Top to keep only the
        // two dated archives.
        Server.process_one(root, dir.resolve("12345-short.zip").toString(), logger);
        new Server(logger, "net/os10000/bldsys/app_orginfo/data", root).start();
    }

    static HttpResponse<byte[]> get(String path) throws Exception {
        // A fresh HttpClient does not follow redirects by default, which is why
        // rootRedirectsToTotals sees the 302 itself.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    static String text(String path) throws Exception {
        HttpResponse<byte[]> r = get(path);
        assertEquals(200, r.statusCode(), path);
        // text fails the test on any status other than 200, then decodes the body with the
        // platform's default charset.
        return new String(r.body());
    }

    @Test
    void archivesAreReadAndBadNamesSkipped() {
        assertEquals(2, root.nodes.get("Top").nodes.size());
        // FTE is a number held in the plan archive's Board/IT subtree, read as 3.0.
        assertEquals(3.0, root.nodes.get("Top").nodes.get("260101-plan").nodes.get("Board").nodes.get("IT").nodes.get("FTE").num);
    }

    @Test
    void imageIsReadFromAnArchiveInASubFolder() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 5 blank PNG, so a width of 8 proves the picture came from this archive.
        ImageIO.write(new BufferedImage(8, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        File zip = dir.resolve("sub/100201-budget~cut.zip").toFile();
        zip.getParentFile().mkdir();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("tree.sx"));
            out.write("(image,\"Paula\",\"paula.png\")".getBytes());
            out.putNextEntry(new ZipEntry("paula.png"));
            out.write(png.toByteArray());
        }
        // A fresh root keeps the shared tree unchanged; the face is then looked up by name alone
        // through Org.get_face.
        Server.process_one(new Node(null, "Root", 0.0, "top", "(null)", "Top"), zip.getPath(), new Logger("test"));
        assertEquals(8, Org.get_face("Paula").getWidth());
    }

    @Test
    void totalsShowChildrenSumsAndShortcuts() throws Exception {
        String top = text("/totals.html");
        assertTrue(top.contains("<a href=\"totals.html?path=Top\">top:Top</a>"), top);
        assertTrue(top.contains("href=\"jar/format.css\""));
        String board = text("/totals.html?path=" + PLAN);
        assertTrue(board.contains("<li><a href=\"totals.html?path=Top%2C260101-plan%2CBoard%2CIT\">IT department</a></li>"), board);
        assertTrue(board.contains("org:IT</a>"));
        // Board's totals list each measure once, in name order, each followed by a break.
        assertTrue(board.contains("EMP=3.0<br>\nEUR=200.5<br>\nFTE=3.0</td>"), board);
        assertTrue(board.contains("causal_track_EUR_gif_detail/Top%2C260101-plan%2CBoard%2CSales/causal_track_EUR_detail.gif"));
        assertTrue(text("/totals.html?path=Top").contains("fle:<a href=\"file/260101-plan.zip\">260101-plan.zip</a>"));
        // An unknown node still answers 200, with a message in the page, unlike the image routes
        // below.
        assertTrue(text("/totals.html?path=Top,none").contains("node not found."));
        assertEquals(200, get("/jar/copyleft.gif").statusCode());
    }

    @Test
    void rootRedirectsToTotals() throws Exception {
        HttpResponse<byte[]> r = get("/");
        assertEquals(302, r.statusCode());
        assertTrue(r.headers().firstValue("Location").get().endsWith("/totals.html"));
    }

    @Test
    void helpListsCommandsAndTypes() throws Exception {
        String help = text("/help.html");
        assertTrue(help.contains("(create_and_bind,tpe,nme,cmd)"), help);
        assertTrue(help.contains("<dt>mgr</dt>"));
        assertTrue(help.contains("(image,nme,fnm)"), help);
        // Commands are listed in a fixed order, with bind ahead of update_number.
        assertTrue(help.indexOf("(bind,nme,cmd)") < help.indexOf("(update_number,nme,num)"));
    }

    @Test
    void lastModifiedIsToday() throws Exception {
        for (String path : new String[] { "/help.html", "/csv_file/" + ACTUAL + "/raw.csv" }) {
            String date = get(path).headers().firstValue("Last-Modified").get();
            // The header is parsed as an RFC 1123 date and compared with today's UTC date.
            assertEquals(LocalDate.now(ZoneOffset.UTC), LocalDate.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME), path);
        }
    }

    @Test
    void fileIsDownloaded() throws Exception {
        HttpResponse<byte[]> r = get("/file/260101-plan.zip");
        assertEquals(200, r.statusCode());
        assertArrayEquals(Files.readAllBytes(dir.resolve("260101-plan.zip")), r.body());
    }

    @Test
    void pivotCsvOfSubtree() throws Exception {
        // Adding %2CIT narrows ACTUAL to its IT subtree; rows are semicolon-separated, use a
        // decimal comma and end in CRLF.
        String csv = text("/csv_file/" + ACTUAL + "%2CIT/raw.csv");
        assertTrue(csv.startsWith("org_a;"), csv);
        assertTrue(csv.contains("IT;_;Run;Licences;EUR;150,0\r\n"), csv);
    }

    @Test
    void causalTrackInEveryFormat() throws Exception {
        for (String route : new String[] { "EUR_gif_detail", "EMP_gif_summary" }) {
            assertNotNull(ImageIO.read(new ByteArrayInputStream(get("/causal_track_" + route + "/" + ACTUAL + "/x.gif").body())), route);
        }
        assertTrue(text("/causal_track_FTE_pdf_detail/" + ACTUAL + "/x.pdf").startsWith("%PDF"));
        byte[] emf = get("/causal_track_EUR_emf_summary/" + ACTUAL + "/x.emf").body();
        assertEquals(1, emf[0]);
        // An EMF file opens with a header record of type 1, and the signature " EMF" sits at byte
        // 40.
        assertEquals(" EMF", new String(emf, 40, 4));
        String csv = text("/causal_track_EMP_csv_detail/" + ACTUAL + "/x.csv");
        // In detail mode, each revision date comes from the archive name's leading digits (260101
        // gives 2026-01-01) and its label comes from the word after the dash.
        assertEquals("Revision;Label;Value\n2026-01-01;plan;9,0\n2026-03-01;actual;2,0\n", csv);
        csv = text("/causal_track_EMP_csv_summary/" + ACTUAL + "/x.csv");
        // In summary mode, the date column is empty and the label is the part after "~", or n/a
        // when the name has none.
        assertEquals("Revision;Label;Value\n;n/a;9,0\n;~reorg;2,0\n", csv);
        assertEquals(404, get("/causal_track_EUR_gif_detail/Top%2Cnone/x.gif").statusCode());
    }

    @Test
    void orgChartInEveryFormat() throws Exception {
        assertNotNull(ImageIO.read(new ByteArrayInputStream(get("/org_chart_2_gif/" + ACTUAL + "/org-2.gif").body())));
        assertTrue(text("/org_chart_99_pdf/" + ACTUAL + "/org-99.pdf").startsWith("%PDF"));
        assertEquals(" EMF", new String(get("/org_chart_3_emf/" + ACTUAL + "/org-3.emf").body(), 40, 4));
        // An unknown node path gives 404 here, as it does for causal tracks.
        assertEquals(404, get("/org_chart_2_gif/Top%2Cnone/org-2.gif").statusCode());
    }
}
