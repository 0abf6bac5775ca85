package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Base64CodecTest {

    @Test
    public void encodesAndDecodesWithEachPadding() throws Exception {
        String[][] cases = {{"", ""}, {"f", "Zg=="}, {"fo", "Zm8="}, {"foo", "Zm9v"}, {"foob", "Zm9vYg=="}, {"fooba", "Zm9vYmE="}, {"foobar", "Zm9vYmFy"}};
        for (int i = 0; i < cases.length; i++) {
            byte[] plain = cases[i][0].getBytes("US-ASCII");
            assertEquals(cases[i][1], new String(Base64Codec.encode(plain), "US-ASCII"));
            assertArrayEquals(plain, Base64Codec.decode(cases[i][1].getBytes("US-ASCII")));
        }
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte)i;
        }
        assertArrayEquals(all, Base64Codec.decode(Base64Codec.encode(all)));
        assertArrayEquals("foobar".getBytes("US-ASCII"), Base64Codec.decode("Zm9v\r\nYmFy\n".getBytes("US-ASCII")));
    }
}
