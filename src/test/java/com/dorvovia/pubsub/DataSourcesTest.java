/*
 * Checks the SpDataSource readers that SpDataSourceFactory builds for delimited text, XML and
 * binary files. It covers how each reader splits and converts fields, how a bad record is set
 * aside with an error message instead of being returned, and how XML size() counts records. It
 * also checks that binary decoding yields correct strings when four sources read at once on
 * separate threads. Test input is written into a TemporaryFolder by the two file helpers, which
 * return the path the factories open.
 */
package com.dorvovia.pubsub;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorvovia.pubsub.impl.SpDataSourceFactory;
import com.dorvovia.pubsub.impl.SpFactory;

/** Bad records of the data sources. */
public class DataSourcesTest extends StandInTestBase {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so files written by
     * file() do not outlive the test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Writes the bytes to a new, uniquely named file in the temporary folder and returns its path.
     */
    String file(byte[] content) throws Exception {
        File f = dir.newFile();
        Files.write(f.toPath(), content);
        return f.getPath();
    }

    /**
     * Encodes the text as UTF-8; tests that need another encoding pass bytes instead.
     */
    String file(String content) throws Exception {
        return file(content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Asserts that the source is exhausted and has recorded exactly one bad record, with its raw
     * text and one error message.
     */
    static void assertBad(SpDataSource s, String record, String message) {
        assertFalse(s.hasNext());
        assertEquals(Arrays.asList(record), s.getBadRecords());
        assertEquals(Arrays.asList(message), s.getErrors());
    }

    @Test
    public void delimitedSplitsOnTheCharacterAndRejectsAnEmptyOpcode() throws Exception {
        // The second field, the opcode, is empty between two delimiters.
        String bad = "trades||6|y|2.0|2024-01-02T03:04:05";
        SpDataSource s = SpDataSourceFactory.createDelimited(platform(),
                file("trades|i|5|x y|1.5|2024-01-02T03:04:05\n" + bad + "\n"), '|', SpFactory.createPlatformStatus());
        // Fields are converted by column type, the space in "x y" is kept, and the date-time text
        // is read as UTC, giving the epoch milliseconds asserted.
        assertEquals(Arrays.asList(5, "x y", 1.5, new Date(1704164645000L)), s.next().getFieldData());
        assertBad(s, bad, "Bad opcode ''.");
    }

    @Test
    public void xmlRejectsAnEmptyOpcode() throws Exception {
        // the bad record's text is all that was read since the previous record
        String bad = "<?xml version=\"1.0\"?>\n<streamsDataSet>\n<trades k=\"1\" name=\"a\" DORVOVIA_OPS=\"\"/>";
        SpDataSource s = SpDataSourceFactory.createXml(platform(), file(bad + "\n</streamsDataSet>\n"),
                SpFactory.createPlatformStatus());
        // An empty DORVOVIA_OPS attribute is reported as ' ' in the message, unlike the delimited
        // reader's ''.
        assertBad(s, bad, "Bad opcode ' '.");
    }

    @Test
    public void xmlSizeCountsRecordsOnly() throws Exception {
        SpPlatform p = platform();
        // The sample file holds three records.
        SpDataSource s = SpDataSourceFactory.createXml(p, "stubs/trades.xml", SpFactory.createPlatformStatus());
        assertEquals(3, s.size());
        // The comment, the prolog and the root element are not counted, and the "/>" inside an
        // attribute value does not end the element early, so size() is 2.
        String xml = "<?xml version=\"1.0\"?>\n<!-- two trades -->\n<streamsDataSet>\n<trades k=\"1\" name=\"a/>\"/>\n"
                + "<trades k=\"2\"/>\n</streamsDataSet>\n";
        s = SpDataSourceFactory.createXml(p, file(xml), SpFactory.createPlatformStatus());
        assertEquals(2, s.size());
    }

    @Test
    public void delimitedLoadsAndPublishesAnInt16() throws Exception {
        SpPlatform p = platform();
        Collector c = subscribe(p, "sub", 0, SpSubscription.DELIVER_PARSED, "types");
        SpDataSource s = SpDataSourceFactory.createDelimited(p,
                file("types,i,5,7,123456789012,1.5,2024-01-02T03:04:05,abc,12.5,2024-01-02T03:04:05\n"), ',',
                SpFactory.createPlatformStatus());
        SpPublication pub = publication(p, "pub");
        assertEquals(0, pub.publish(s.next()));
        assertEquals(0, pub.commit());
        // The second delivered value must be a Short, so the comparison with (short) 7 fails if
        // the column comes back as another numeric type.
        assertEquals((short) 7, c.values(c.await(SpSubscriptionEvent.EVID_PARSED_FIELD_DATA, 1).get(0)).get(1));
        pub.stop();
    }

    @Test
    public void binaryRejectsAnIdOfNoStream() throws Exception {
        SpPlatform p = platform();
        // This id equals the stream count and matches no stream, as the error message asserted
        // below confirms.
        int id = p.getStreams().size();
        SpDataSource s = SpDataSourceFactory.createBinary(p,
                file(ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putInt(id).putInt(4).array()),
                SpFactory.createPlatformStatus());
        // A bad binary record is reported with the fixed text "BINARY RECORD" instead of its
        // bytes.
        assertBad(s, "BINARY RECORD", "Stream with id " + id + " not found in Platform.");
    }

    @Test
    public void delimitedReadsBytesAbove0x7F() throws Exception {
        SpDataSource s = SpDataSourceFactory.createDelimited(platform(),
                file("trades,i,5,caf\u00e9\u00ff,1.5,2024-01-02T03:04:05\n".getBytes(StandardCharsets.ISO_8859_1)),
                ',', SpFactory.createPlatformStatus());
        assertEquals(Arrays.asList(5, "caf\u00e9\u00ff", 1.5, new Date(1704164645000L)), s.next().getFieldData());
    }

    @Test
    public void binarySourcesDecodeStringsOnFourThreadsAtOnce() throws Exception {
        SpPlatform p = platform();
        // 20000 records of 51 bytes each, since 4+4+2+16+4+5+8+8 = 51; the offsets 22, 26, 31 and
        // 39 are the positions of k, name, price and dt counted from byte 4, and 47 is the bytes
        // after the first int.
        ByteBuffer b = ByteBuffer.allocate(20000 * 51).order(ByteOrder.nativeOrder());
        for (int i = 0; i < 20000; i++) {
            // trades: the length, opcode, four column offsets, k, "name\0", price, dt
            b.putInt(1).putInt(47).putShort((short) 1).putInt(22).putInt(26).putInt(31).putInt(39).putInt(i)
                    .put("name\0".getBytes(StandardCharsets.UTF_8)).putDouble(1.5).putLong(0);
        }
        String f = file(b.array());
        // Each call builds its own data source over the shared file and counts the rows whose
        // fields include the decoded string "name".
        Callable<Integer> read = () -> {
            SpDataSource s = SpDataSourceFactory.createBinary(p, f, SpFactory.createPlatformStatus());
            int n = 0;
            while (s.hasNext()) {
                n += s.next().getFieldData().contains("name") ? 1 : 0;
            }
            return n;
        };
        // Four threads run the same reader at once, and each must count all 20000 names, so every
        // string has to decode correctly while the other threads are decoding too.
        ExecutorService four = Executors.newFixedThreadPool(4);
        try {
            for (Future<Integer> n : four.invokeAll(Arrays.asList(read, read, read, read))) {
                assertEquals(20000, (int) n.get());
            }
        } finally {
            // Shutting down in finally releases the pool threads even when an assertion fails.
            four.shutdown();
        }
    }
}
