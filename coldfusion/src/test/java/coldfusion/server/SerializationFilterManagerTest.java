package coldfusion.server;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.log.LogService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The server start installs the deserialization allow-list, with lib/serialfilter.txt in front of it.
class SerializationFilterManagerTest {
    @TempDir
    File root;

    /**
     * The installed filter is checked in readObject, and a refused class throws
     * InvalidClassException.
     */
    private static Object roundTrip(Object o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return in.readObject();
        }
    }

    @Test
    void allowListWithUserRulesFirst() throws Exception {
        new File(root, "lib").mkdirs();
        // A user rule placed in front of the built-in allow-list.
        Files.writeString(new File(root, "lib/serialfilter.txt").toPath(), "!java.util.BitSet\n");
        // The log service is started first so refusals are written to logs/server.log.
        new LogService(null, root + "/logs").start();

        SerializationFilterManager.loadJavaSerializationFilter(root.getPath());

        // allowed: java.util.** and java.lang.** are on the built-in list
        List<Object> list = new ArrayList<>(List.of("a", 1));
        // A List holding a String and an Integer uses only java.util and java.lang classes.
        assertEquals(list, roundTrip(list));
        // a class outside the allow-list is refused by the final !* rule, and the refusal is logged
        assertThrows(InvalidClassException.class, () -> roundTrip(new java.awt.Point(1, 2)));
        // a rule from serialfilter.txt goes before the allow-list, so it wins over java.util.**
        assertThrows(InvalidClassException.class, () -> roundTrip(new BitSet()));
        String log = Files.readString(new File(root, "logs/server.log").toPath());
        assertTrue(log.contains("Deserialization of the class java.awt.Point is not allowed."), log);
        assertTrue(log.contains("Deserialization of the class java.util.BitSet is not allowed."), log);
    }
}
