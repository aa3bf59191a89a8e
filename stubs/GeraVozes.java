// Stand-in voices: the MBROLA voice databases of the bases cannot be had here, so this script
// writes br4, br1, br2 and br3 into the assets folder given as its argument. Each holds the header
// that IndiceMbrola.de reads (signature, version, diphone count, record limit, rate 16000, period),
// one index record for each pair in portug.dfn, and zeros up to the size that Bases declares.
// They carry no speech: stubs/zenverio.c, the synthesizer's stand-in, makes a plain tone.
import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class GeraVozes {
    // The ids and sizes of Bases.TODAS.
    static final String[] IDS = {"br4", "br1", "br2", "br3"};
    static final long[] TAMANHOS = {5_117_251L, 5_457_022L, 9_831_512L, 10_286_368L};

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[0]);
        List<String[]> pares = new ArrayList<>();
        for (String l : Files.readAllLines(dir.resolve("portug.dfn"), StandardCharsets.ISO_8859_1)) {
            l = l.trim();
            if (l.isEmpty() || ";*!".indexOf(l.charAt(0)) >= 0) continue;
            pares.add(l.split("-", 2));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes("MBROLA0.100".getBytes(StandardCharsets.ISO_8859_1));
        i16(b, pares.size());      // diphone count
        i16(b, pares.size());      // record limit: each record below counts 1
        i16(b, 0); i16(b, 0);
        i16(b, 16000);             // sample rate
        b.write(160);              // period
        b.write(0);
        for (String[] p : pares) {
            b.writeBytes(p[0].getBytes(StandardCharsets.ISO_8859_1)); b.write(0);
            b.writeBytes(p[1].getBytes(StandardCharsets.ISO_8859_1)); b.write(0);
            i16(b, 0);
            b.write(1);
            b.write(0);
        }
        for (int i = 0; i < IDS.length; i++) {
            try (RandomAccessFile f = new RandomAccessFile(dir.resolve(IDS[i]).toFile(), "rw")) {
                f.setLength(0);
                f.write(b.toByteArray());
                f.setLength(TAMANHOS[i]);
            }
        }
    }

    static void i16(ByteArrayOutputStream b, int v) { b.write(v & 0xFF); b.write((v >> 8) & 0xFF); }
}
