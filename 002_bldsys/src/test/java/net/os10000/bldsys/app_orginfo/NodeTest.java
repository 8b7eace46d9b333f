/*
 * Exercises the tree.sx command language by feeding scripts to Node.read under a fresh root. Each
 * test walks the resulting tree by child name through each node's nodes map. The tests cover
 * created nodes and their types, numbers, shortcuts, moves, deletions, deep copies, spread values,
 * CSV headers and CausalTrack output. The archive name given to read starts with a yymmdd
 * revision, which shows up in the expected CSV revisions.
 */
package net.os10000.bldsys.app_orginfo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.os10000.bldsys.lib_logger.Logger;

/** The tree.sx command language, read through Node.read as Server.process_one reads an archive. */
public class NodeTest {
    static final Logger LOG = new Logger("test");
    @TempDir File dir;

    /**
     * zip is the archive path that source reads from, and null when the script reads none; the
     * name string is what nodes record as modifying_event.
     */
    static Node read(String script, String zip) {
        Node root = new Node(null, "Root", 0.0, "top", "(null)", "Top");
        Node.read(root, LOG, new LineNumberReader(new StringReader(script)), "260101-test.zip", zip);
        return root;
    }

    static Node at(Node n, String... path) {
        // A missing last name returns null, and a missing name before more names throws
        // NullPointerException.
        for (String p : path) n = n.nodes.get(p);
        return n;
    }

    @Test
    void createBindAndNumbers() {
        // bind attaches a created node under an existing name, bind_path attaches one under a path
        // given as a list, and create_and_bind creates and attaches in one step.
        Node r = read("(cmds,\n (create,org,\"A\"),\n (create_and_bind,org,\"B\",(create_number,\"FTE\",2.5)),\n"
                + " (bind,\"A\",(create,mgr,\"M\")),\n (bind_path,[\"B\"],(create_number,\"EMP\",3)))", null);
        assertEquals("org", at(r, "A").tpe);
        assertEquals("mgr", at(r, "A", "M").tpe);
        assertEquals(2.5, at(r, "B", "FTE").num);
        assertEquals("mre", at(r, "B", "FTE").tpe);
        assertEquals(3.0, at(r, "B", "EMP").num);
        // Nodes made by the script record the archive name passed to read.
        assertEquals("260101-test.zip", at(r, "B").modifying_event);
    }

    @Test
    void sourceReadsTheCsvRowsOfTheArchive() throws Exception {
        File zip = new File(dir, "260101-test.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("data.csv"));
            // The file is semicolon-separated with a header row, and the decimal comma in 12,5 is
            // read as 12.5.
            out.write("ctg;acc;mre;val\nRun;Licences;EUR;12,5\nRun;Rent;EUR;7\n".getBytes());
        }
        Node r = read("(create_and_bind,org,\"IT\",(source,\"data.csv\"))", zip.getPath());
        // Each row becomes a path of its leading fields under the bound node, ending in a number
        // named by the mre field.
        assertEquals(12.5, at(r, "IT", "Run", "Licences", "EUR").num);
        assertEquals(7.0, at(r, "IT", "Run", "Rent", "EUR").num);
        // The column headers give the node types, so Rent, from the acc column, has type acc.
        assertEquals("acc", at(r, "IT", "Run", "Rent").tpe);
    }

    @Test
    void shortcutStoresThePathBelowTheBoundNode() {
        Node r = read("(create_and_bind,org,\"A\",(cmds,(create_and_bind,org,\"B\",(create,org,\"C\")),"
                + "(shortcut,[\"B\",\"C\"],\"deep\")))", null);
        // The shortcut is stored on A, the node bound around the cmds, as a comma-joined path
        // relative to A.
        assertEquals("B,C", at(r, "A").shortcuts.get("deep"));
        // into a copy made at another path, under a new name
        r = read("(create_and_bind,org,\"A\",(cmds,(create_and_bind,org,\"S\",(create,org,\"C\")),(create,org,\"B\"),"
                + "(duplicate_and_bind,[\"S\"],\"C\",[\"B\"],\"D\",(create,org,\"E\")),(shortcut,[\"B\",\"D\",\"E\"],\"copy\")))", null);
        // The path runs through D, the copy of S's child C that duplicate_and_bind placed under B.
        assertEquals("B,D,E", at(r, "A").shortcuts.get("copy"));
    }

    @Test
    void scatterSplitsTheValueOverEveryInstanceBelow() {
        Node r = read("(create_and_bind,org,\"R\",(cmds,(create_number,\"EUR\",10),"
                + "(create_and_bind,org,\"X\",(create_number,\"EUR\",20)),(scatter,\"EUR\",\"extra\",90)))", null);
        assertEquals("ctg", at(r, "R", "extra").tpe);
        // 90 is split evenly over the two nodes that hold EUR, R and X, at 45 each rather than in
        // proportion to 10 and 20, and each gets a new ctg node named extra.
        assertEquals(45.0, at(r, "R", "extra", "EUR").num);
        assertEquals(45.0, at(r, "R", "X", "extra", "EUR").num);
        // The new extra nodes are not counted, so no extra appears inside an extra.
        assertNull(at(r, "R", "X", "extra", "extra"));
        // measure_sum adds every EUR below R: 10 + 20 + 45 + 45 = 120.
        assertEquals(120.0, at(r, "R").measure_sum("EUR"));
    }

    @Test
    void moveBetweenAndWithinContexts() {
        Node r = read("(cmds,(create_and_bind,org,\"A\",(create,org,\"N\")),(create,org,\"B\"),"
                + "(move,[\"A\"],[\"B\"],\"N\"),(move,[\"B\"],[\"B\"],\"N\"))", null);
        // A move whose source and target path are the same leaves N where it is.
        assertNull(at(r, "A", "N"));
        assertNotNull(at(r, "B", "N"));
    }

    @Test
    void updateAndDelete() {
        Node r = read("(cmds,(create_number,\"X\",1),(update_number,\"X\",2),(update_name,\"X\",\"Y\"),"
                + "(create_and_bind,org,\"A\",(cmds,(create,lbl,\"tmp\"),(create,lbl,\"keep\"))),(create,lbl,\"tmp\"),"
                + "(delete_all,\"tmp\"),(create,lbl,\"gone\"),(delete,\"gone\"))", null);
        // update_name renames X to Y and keeps the number 2 set by update_number.
        assertNull(at(r, "X"));
        assertEquals(2.0, at(r, "Y").num);
        // delete_all reaches tmp under A as well as at the root, while keep stays.
        assertNull(at(r, "tmp"));
        assertNull(at(r, "A", "tmp"));
        assertNotNull(at(r, "A", "keep"));
        assertNull(at(r, "gone"));
    }

    @Test
    void duplicateAndCopyMaxMakeDeepCopies() {
        Node r = read("(cmds,(create_and_bind,ctg,\"V\",(cmds,(create_and_bind,org,\"v1\",(create_number,\"FTE\",1)),"
                + "(create_and_bind,org,\"v2\",(create_number,\"FTE\",2)))),"
                + "(duplicate_and_bind,[\"V\"],\"v1\",[\"V\"],\"copy\",(create_number,\"EMP\",5)),"
                + "(copy_max_and_bind,[\"V\"],[\"V\"],\"max\",(update_number,\"FTE\",3)))", null);
        // The copy keeps v1's FTE of 1, and the EMP added to the copy does not appear in v1, so
        // the copy is deep.
        assertEquals(1.0, at(r, "V", "copy", "FTE").num);
        assertEquals(5.0, at(r, "V", "copy", "EMP").num);
        assertNull(at(r, "V", "v1", "EMP"));
        // Updating FTE in the max copy to 3 leaves v2 at 2, so that copy is separate too.
        assertEquals(3.0, at(r, "V", "max", "FTE").num);
        assertEquals(2.0, at(r, "V", "v2", "FTE").num);
    }

    @Test
    void csvHeaderHoldsEveryTypeBelowTheNode() {
        Node r = read("(create_and_bind,org,\"X\",(cmds,(create,lbl,\"note\"),(create_number,\"EUR\",5)))", null);
        // Rows end in CRLF, and the first row is the header.
        String header = at(r, "X").make_csv_file("X").split("\r\n")[0];
        // The header names each type found below X: lbl from note and mre from EUR.
        assertTrue(header.contains("lbl_") && header.contains("mre_"), header);
    }

    @Test
    void causalTrackCsvGivesStepsAndDropsEqualOnes() {
        CausalTrack track = new CausalTrack();
        track.add(new Tuple("260101-a", "a", 3));
        track.add(new Tuple("260201-b", "b", 3));
        track.add(new Tuple("260301-c", "c", 7));
        // Values are the changes between revisions, with a decimal comma: a gives its whole 3, b
        // equals 3 and is dropped, and c adds 4.
        assertEquals("Revision;Label;Value\n2026-01-01;a;3,0\n2026-03-01;c;4,0\n",
                new String(track.render(LOG, null, 1024, 768, "csv", ",")));
    }

    @Test
    void causalTrackDetailCutsTheLabelAtTheTilde() {
        // The label node's name holds the revision before the dash and the label between the dash
        // and the tilde.
        Node r = read("(create_and_bind,top,\"Top\",(cmds,(create_and_bind,lbl,\"260101-budget~reorg\","
                + "(create_number,\"EUR\",5))))", null);
        Node top = at(r, "Top");
        Vector<Node> path = new Vector<Node>();
        path.add(top);
        path.add(at(top, "260101-budget~reorg"));
        // For the path Top then the label node, the single CSV row shows the label cut at the
        // tilde and the EUR value 5.
        assertEquals("Revision;Label;Value\n2026-01-01;budget;5,0\n",
                new String(top.make_causaltrack(path, "csv", "EUR", false)));
    }
}
