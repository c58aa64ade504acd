/*
 * Converts grayscale images between several byte formats: a compressed raw form, an uncompressed
 * raw form (a 12-byte header followed by one byte per pixel), 24-bit and 8-bit BMP files, an ISO
 * record with a fixed header, and WSQ through WsqEncoder and WsqDecoder. Decompression runs
 * bGetUncompressedRawData, getDecodedSize, decompressRawData and then decode_h. For each coded
 * block, decode_h has read_table_spec fill the static frequency tables and arith_decode read
 * symbols from them; reconstruct then rebuilds pixels from the subbands. Those tables are static
 * fields shared by every call, allocated by init_tables before decoding and nulled by
 * releaseTables afterwards. The WSQ paths assume a 256 by 400 raw image, and bGetFpsImageBmpData
 * pads such an image to 384 pixels wide.
 */
package com.evdetra.api;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import unnamed.WsqDecoder;
import unnamed.WsqEncoder;
import unnamed.WsqImage;
import unnamed.BitmapInfoHeader;
import unnamed.FrameHeader;

/**
 * Every member is static, so the class is used without instances and the decoder state lives in
 * static fields rather than being passed between methods.
 */
public class FpsImageAPI {
    //To Enable or Disable the DEBUG prints
    private static final boolean debugEnabled = Setup.debug;

    /**
     * One frequency entry per possible byte value, so each decoded symbol is one subband byte; the
     * tables are allocated at four times this size, but the shown code indexes only the first 256
     * entries.
     */
    private static final int NUM_OF_FREQ_PLT_ENTRIES = 256;
    private static int max_indxfix = 5;

    /**
     * After read_table_spec, cumfrq[s] holds the total frequency of symbols 0 through s inclusive,
     * initlow_freq[s] holds the total of symbols below s, and total_freq equals cumfrq[255];
     * arith_decode and find_c_sym read all three.
     */
    private static int cumfrq[];
    private static int initlow_freq[];
    private static int total_freq;

    /**
     * Allocates fresh zero-filled tables, clears total_freq and always returns 0. It must run
     * before read_table_spec, which skips every table write while the arrays are null.
     */
    private static int init_tables() {
        int ret_val;

        total_freq = 0;
        cumfrq = new int[NUM_OF_FREQ_PLT_ENTRIES * 4];
        initlow_freq = new int[NUM_OF_FREQ_PLT_ENTRIES * 4];

        ret_val = 0;
        return ret_val;
    }


    /**
     * Decodes a headered stream of up to three arithmetic-coded blocks into OutputData, which must
     * hold width*height bytes. Two header bytes hold four nibbles: the count of blocks after the
     * first, then the shift counts for Q1, Q2 and Q3. Returns 0 on success, -691 for an
     * unsupported mode or null output, -692 for an inconsistent header, or else the negative code
     * from the first failing read_table_spec or arith_decode call.
     */
    private static int decode_h(int i_Mode, byte[] OutputData, int l_i_Width, int l_i_Height,
                                byte[] InputBuffer, int i_j_CompressedSize) {
        int l_i_Ret = 0;
        int Index;
        int SrcIdx;

        /* [0] = number of extra blocks, [1..3] = quantizer values */
        int[] l_i_Header = new int[4];
        int[] input_to_bulk_offset = new int[4];
        int[] bulk_block_size = new int[4];

        byte[] Image_Buffer;

        if (i_Mode != 0) {
            l_i_Ret = -691;          /* Not Supported Parameters */
            return (l_i_Ret);
        }
        if (OutputData == null) {
            l_i_Ret = -691;          /* Not Supported Parameters */
            return (l_i_Ret);
        }

        // Example: header bytes 0x21 0x32 give a block count of 2, a Q1 shift of 1, a Q2 shift of
        // 3 and a Q3 shift of 2.
        l_i_Header[0] = InputBuffer[0] >> 4;
        l_i_Header[1] = InputBuffer[0] & 0x0F;
        l_i_Header[2] = InputBuffer[1] >> 4;
        l_i_Header[3] = InputBuffer[1] & 0x0F;

        // The base band always needs a quantizer, and a Q3 band without a Q2 band is rejected as
        // corrupt.
        if (l_i_Header[1] == 0) {
            l_i_Ret = -692;          /* Not Correct data */
            return (l_i_Ret);
        }
        if ((l_i_Header[2] == 0) && (l_i_Header[3] != 0)) {
            l_i_Ret = -692;          /* Not Correct data */
            return (l_i_Ret);
        }

        // Block sizes are counted in rows of width bytes: the base band takes a quarter of the
        // height, the Q2 pair (two quarter planes) takes half, and the Q3 band takes a quarter.
        // Example: height 400 with all bands present gives 100, 200 and 100 rows; a missing band
        // contributes 0.
        bulk_block_size[0] = l_i_Height / 4;
        bulk_block_size[1] = (l_i_Header[2] != 0) ? (l_i_Height / 2) : 0;
        bulk_block_size[2] = (l_i_Header[3] != 0) ? (l_i_Height / 4) : 0;

        // The first nibble says how the bands are split into coded blocks. With 0, one block
        // carries every present band. With 1, the base band is block 0 and the rest are merged
        // into block 1, starting at row height/4. With 2, each group is its own block. Example for
        // width 256, height 400, mode 2: offsets 0, 25600 and 76800.
        switch (l_i_Header[0]) {
            case 0:
                input_to_bulk_offset[0] = 0;
                bulk_block_size[0] = bulk_block_size[0] + bulk_block_size[1] + bulk_block_size[2];
                break;
            case 1:
                if (l_i_Header[1] == 0) {
                    l_i_Ret = -692;         /* Not Correct data */
                    return (l_i_Ret);
                }
                input_to_bulk_offset[0] = 0;
                input_to_bulk_offset[1] = bulk_block_size[0] * l_i_Width;
                bulk_block_size[1] += bulk_block_size[2];
                break;
            case 2:
                // Mode 2 needs a Q2 band to form its middle block.
                if (l_i_Header[2] == 0) {
                    l_i_Ret = -692;         /* Not Correct data */
                    return (l_i_Ret);
                }
                input_to_bulk_offset[0] = 0;
                input_to_bulk_offset[1] = bulk_block_size[0] * l_i_Width;
                input_to_bulk_offset[2] = input_to_bulk_offset[1] + (bulk_block_size[1] * l_i_Width);
                break;
            default:
                l_i_Ret = -692;             /* Not Correct data */
                return (l_i_Ret);
        }

        /* Quantizer values are stored as shift counts */
        if (l_i_Header[1] != 0) {
            // A shift count n becomes the multiplier 2^(n-1), so 1 gives 1 and 3 gives 4; 0 stays
            // 0 and tells reconstruct that the band is absent.
            l_i_Header[1] = 1 << (l_i_Header[1] - 1);
        }
        if (l_i_Header[2] != 0) {
            l_i_Header[2] = 1 << (l_i_Header[2] - 1);
        }
        if (l_i_Header[3] != 0) {
            l_i_Header[3] = 1 << (l_i_Header[3] - 1);
        }

        // The tables are rebuilt on every call, so nothing from an earlier decode carries over.
        init_tables();

        // Holds all subbands back to back in the order base, Q2 pair, Q3, each a quarter of
        // width*height bytes; bands that are not present stay zero.
        Image_Buffer = new byte[(l_i_Width * l_i_Height)];
        if (Image_Buffer == null) {
            if (FpsImageAPI.debugEnabled)
                Log.d("Prowess SDK 1.1.9FpsImageAPI", "COMPRESS_RET_ALLOC_FAILED");
            l_i_Ret = -6;           /* No Memory to Allocate */
            return (l_i_Ret);
        }

        // Reading starts after the two header bytes. Each block is a frequency table followed by
        // its coded symbols. Both readers return how many bytes they consumed, which moves SrcIdx
        // to the next part. The tail of the input is copied into a new array each time because
        // both readers index from 0.
        SrcIdx = 2;
        for (Index = 0; Index <= l_i_Header[0]; Index++) {

            byte[] buftest1 = new byte[(i_j_CompressedSize - SrcIdx)];
            System.arraycopy(InputBuffer, SrcIdx, buftest1, 0, (i_j_CompressedSize - SrcIdx));

            // Each block carries its own table, so the model is replaced before every block is
            // decoded.
            l_i_Ret = read_table_spec(buftest1);

            if (l_i_Ret < 0) {
                break;
            }

            SrcIdx = SrcIdx + l_i_Ret;

            byte[] buftest2 = new byte[(i_j_CompressedSize - SrcIdx)];
            System.arraycopy(InputBuffer, SrcIdx, buftest2, 0, (i_j_CompressedSize - SrcIdx));

            // Each block is decoded into its own buffer and then copied to its row offset inside
            // Image_Buffer.
            byte[] blockBuffer = new byte[l_i_Width * bulk_block_size[Index]];
            l_i_Ret = arith_decode(buftest2, (i_j_CompressedSize - SrcIdx), l_i_Width, bulk_block_size[Index], blockBuffer);

            if (l_i_Ret < 0) {
                break;
            }
            System.arraycopy(blockBuffer, 0, Image_Buffer, input_to_bulk_offset[Index], blockBuffer.length);

            SrcIdx = SrcIdx + l_i_Ret;
        }


        // l_i_Ret still holds the last byte count here, so it is reset to 0 to report success.
        if (l_i_Ret >= 0) {

            reconstruct(OutputData, l_i_Width, l_i_Height, Image_Buffer,
                    l_i_Header[1], l_i_Header[2], l_i_Header[3]);

            l_i_Ret = 0;
        }
        // Runs on both success and failure, leaving the static tables null until the next
        // init_tables.
        releaseTables();

        if (FpsImageAPI.debugEnabled)
            Log.d("Prowess SDK 1.1.9FpsImageAPI", "retval l_i_Ret : " + l_i_Ret);

        return l_i_Ret;
    }

    private static int releaseTables() {
        initlow_freq = null;

        cumfrq = null;

        return (0);
    }

    /**
     * Parses a run-length coded table of 256 symbol frequencies from the start of Buffer, then
     * turns it into cumulative form. Returns the number of bytes read, or -11 if a zero run
     * reaches past entry 255.
     */
    private static int read_table_spec(byte[] Buffer) {
        int l_i_Index;
        int l_i_Ret;
        int CntL;
        int CntM;
        int CntH;

        l_i_Ret = -11;

        CntL = 0;

        for (l_i_Index = 0; l_i_Index < NUM_OF_FREQ_PLT_ENTRIES; l_i_Index++) {

            // Each code byte takes one of three forms. With bit 7 clear, it is a literal frequency
            // of 0 to 127. With bit 7 set and bit 6 clear, the low six bits give a run of zero
            // entries, so 0x85 fills five entries. With bits 7 and 6 both set, the low six bits
            // plus the next byte times 64 form one frequency, so 0xC3 0x02 gives 3 + 2*64 = 131.
            // Sign extension of the Java byte keeps bit 7 visible through the int mask.
            CntM = Buffer[CntL];
            CntL++;
            if ((CntM & 0x80) != 0) {
                CntM &= 0x07F;
                if ((CntM & 0x40) == 0) {
                    /* run of zero frequencies */
                    while (CntM != 0) {
                        // Stops with the error code when a run would write past the last symbol.
                        if (l_i_Index == NUM_OF_FREQ_PLT_ENTRIES) {
                            return l_i_Ret;
                        }
                        if (cumfrq != null) {
                            cumfrq[l_i_Index++] = 0;
                        }
                        CntM--;

                    }
                    // The run leaves the index one past its last zero, and the for loop increments
                    // it again, so it steps back one. A run length of 0 (byte 0x80) therefore
                    // fills nothing and only consumes its byte.
                    l_i_Index--;

                }
                else {
                    if (cumfrq != null) {
                        // The next byte is masked to 0..255 before shifting, so it is read
                        // unsigned.
                        CntH = (Buffer[CntL] & 0xFF) << 6;
                        CntM &= 0x3F;
                        cumfrq[l_i_Index] = CntM + CntH;
                        CntL++;

                    }
                }
            }
            else {
                if (cumfrq != null) {
                    cumfrq[l_i_Index] = 0x0000007F & CntM;
                }
            }

        }

        // Prefix sums follow. Example: frequencies 3, 0, 5 for the first three symbols become
        // cumfrq 3, 3, 8 and initlow_freq 0, 3, 3, so symbol s owns the half-open range
        // [initlow_freq[s], cumfrq[s]) of the total.
        if (initlow_freq != null) {
            initlow_freq[0] = 0;
        }

        /* low frequency table */

        for (l_i_Index = 1; l_i_Index < NUM_OF_FREQ_PLT_ENTRIES; l_i_Index++) {
            if (cumfrq != null && initlow_freq != null) {
                cumfrq[l_i_Index] += cumfrq[l_i_Index - 1];
                initlow_freq[l_i_Index] = cumfrq[l_i_Index - 1];
            }
        }

        if (cumfrq != null) {
            // total_freq is the sum of all 256 frequencies and is the denominator for every
            // interval split in arith_decode.
            total_freq = cumfrq[NUM_OF_FREQ_PLT_ENTRIES - 1];
        }
        // The byte count lets decode_h find where the coded symbols start.
        l_i_Ret = CntL;
        return l_i_Ret;
    }

    /**
     * Finds the symbol whose range [initlow_freq[s], cumfrq[s]) contains value by scanning for the
     * first cumulative total above it. Example with cumfrq 3, 3, 8: value 4 gives symbol 2, and
     * value 2 gives symbol 0. If no total exceeds value, 0 is returned.
     */
    private static int find_c_sym(int value) {
        /* first symbol whose cumulative frequency exceeds the value */
        for (int temp_sym = 0; temp_sym < NUM_OF_FREQ_PLT_ENTRIES; temp_sym++) {
            if (cumfrq[temp_sym] > value) {
                return temp_sym;
            }
        }
        return 0;
    }

    /**
     * Validates the compressed header and returns the size of the uncompressed raw image: a
     * 12-byte header plus width*height pixels. The first two bytes must be 0 and 10; height and
     * width are 16-bit little-endian values at offsets 2 and 4. Example: 256 by 400 gives 102412.
     * Returns -5 for null, short or unrecognized input, or for a size above Integer.MAX_VALUE.
     */
    private static int getDecodedSize(byte[] bInputBuffer, int i_InputBufferSize) {
        int iImageCompLen = 0;
        int iHeight = 0;
        int iWidth = 0;

        if (bInputBuffer == null)
        {
            return -5;
        }
        if (i_InputBufferSize <=  0)
        {
            return -5;
        }
        if (bInputBuffer.length < 6)
        {
            return -5;
        }

        if (bInputBuffer[0] != (byte) 0 || bInputBuffer[1] != (byte) 10)
        {
            return -5;
        }

        // Retrieve the Height and Width
        iWidth = (bInputBuffer[4] & 0xFF) +
                (bInputBuffer[5] & 0xFF) * 0x100;

        iHeight = (bInputBuffer[2] & 0xFF) +
                (bInputBuffer[3] & 0xFF) * 0x100;

        // The product is formed as a long because two 16-bit values can reach about 4.29 billion,
        // past the int range.
        long lImageCompLen = (long) iWidth * iHeight + 12;  // 12 for file header
        if (lImageCompLen > Integer.MAX_VALUE)
        {
            return -5;
        }
        iImageCompLen = (int) lImageCompLen;

        return iImageCompLen;
    }

    /**
     * Decodes exactly i_j_Width*i_j_Height symbols into Image_Buffer with a 16-bit integer
     * arithmetic decoder driven by the static tables. Bits are read most significant first; x is
     * the byte index and pc the bit position within it. i_j_CompressedSize counts the bytes still
     * available, and the call returns -690 when they run out; otherwise it returns the bytes
     * consumed, counting a partly read final byte.
     */
    private static int arith_decode(byte[] arr, int i_j_CompressedSize, int i_j_Width, int i_j_Height, byte[] Image_Buffer) {
        int InitialSize = i_j_CompressedSize;
        int x = 0, i = 0;
        int pc = 0;
        long high = 0x0000FFFF, low = 0x00000000;
        int val = 0;
        long rang = 0x00000000;
        int PixelValue = 0;
        int OutputIndex = 0;
        int Width = 0;
        int Height = 0;

        Width = i_j_Width;
        Height = i_j_Height;

        pc = 7;
        val = 0;
        x = 0;

        // val is primed with the first 16 bits so that it lines up with the 16-bit interval [low,
        // high].
        for (int Index = 0; Index < 16; Index++) {
            /*  Take a Bit From the Source   */
            val = (val << 1) + ((arr[x] >> pc) & 0x1);
            if (pc-- == 0) {
                x++;
                if (i_j_CompressedSize-- == 0)
                    return -690;
                pc = 7;
            }
        }

        PixelValue = 0;

        while (PixelValue < (Width * Height)) {
            rang = high - low + 1;
            // Maps val's position inside [low, high] onto the frequency scale. Example: low 0,
            // high 65535, total 8 and val 32768 give (32769*8 - 1)/65536 = 4, which find_c_sym
            // turns into symbol 2 for the cumfrq table 3, 3, 8.
            i = (int) ((((((val - low) + 1) * total_freq) - 1) / rang));

            i = find_c_sym(i);

            Image_Buffer[OutputIndex++] = (byte) i;
            PixelValue++;
            // The interval shrinks to the chosen symbol's share. Continuing the example, symbol 2
            // gives high 0 + 8*65536/8 - 1 = 65535 and low 0 + 65536*3/8 = 24576. high is computed
            // first because it must use the low from before the update.
            high = low + ((cumfrq[i] * rang) / total_freq) - 1;
            low = low + ((rang * initlow_freq[i]) / total_freq);

            // Renormalizes while the interval lies wholly in the lower half, wholly in the upper
            // half, or inside the middle quarters 16384..49151. Each case shifts the interval down
            // as needed, doubles it and shifts one more input bit into val. The loop ends once the
            // interval straddles the midpoint without fitting in the middle quarters.
            while (true) {
                // In the lower half nothing needs subtracting; the doubling below is enough.
                if (high < 32768) {
                } else if (low >= 32768) {
                    val -= 32768;
                    low -= 32768;
                    high -= 32768;
                } else if (((low >= 16384)) && ((high < 49152))) {
                    val -= 16384;
                    low -= 16384;
                    high -= 16384;
                } else

                    break;
                // Doubling low, and doubling high plus one, keeps high's low bits all ones, so the
                // interval stays inclusive.
                low += low;

                high = 2 * high + 1;

                val = (val << 1) + ((arr[x] >> pc) & 0x1);

                if (pc-- == 0) {

                    x++;
                    if (i_j_CompressedSize-- == 0) {
                        if (FpsImageAPI.debugEnabled)
                            Log.d("Prowess SDK 1.1.9FpsImageAPI", "loop :end y " + x);
                        if (FpsImageAPI.debugEnabled)
                            Log.d("Prowess SDK 1.1.9FpsImageAPI", "loop :end " + i_j_CompressedSize);
                        return -690;
                    }
                    pc = 7;
                }

            }
        }

        // A partly read byte still counts as consumed; if that byte lay beyond the input, the
        // stream is reported as truncated.
        if (pc != 7) {
            if (i_j_CompressedSize-- == 0) {
                if (FpsImageAPI.debugEnabled)
                    Log.d("Prowess SDK 1.1.9FpsImageAPI", "COMP_arit_decode i_i_CompressedSize in if loop :end " + i_j_CompressedSize);
                return -690;
            }
        }

        // number of compressed bytes consumed
        return (InitialSize - i_j_CompressedSize);

    }

    /**
     * Rebuilds the image from four quarter-size planes held in Src: t (base band), u and v (the Q2
     * pair) and w (the Q3 band). Each plane entry yields one 2x2 output block, so one entry per
     * block fits the quarter size only when width and height are even. A Q2 or Q3 of 0 leaves the
     * matching planes unused and their terms at zero. Always returns 0.
     */
    private static int reconstruct(byte[] iDecodeDic, int i_j_width, int i_j_heaight,
                                   byte[] Src, int i_j_Q1, int i_j_Q2, int i_j_Q3) {
        int x = 0, y = 0;
        int ImageSize = 0;
        int Height = 0, width = 0;
        int Q1, Q2, Q3;
        byte z0 = 0, z1 = 0, z2 = 0;
        int h0 = 0, h1 = 0, h2 = 0, h3 = 0;
        byte[] t = null;
        byte[] u = null;
        byte[] v = null;
        byte[] w = null;
        int h = 0, k = 0, l = 0;

        Height = i_j_heaight;
        width = i_j_width;
        ImageSize = width * Height;
        Q1 = i_j_Q1;
        Q2 = i_j_Q2;
        Q3 = i_j_Q3;

        t = new byte[ImageSize / 4];
        u = new byte[ImageSize / 4];
        v = new byte[ImageSize / 4];
        w = new byte[ImageSize / 4];

        // The planes are taken from fixed quarter offsets regardless of which bands are present.
        System.arraycopy(Src, 0, t, 0, ImageSize / 4);

        if (Q2 != 0) {
            System.arraycopy(Src, ImageSize / 4, u, 0, ImageSize / 4);
            System.arraycopy(Src, (2 * ImageSize) / 4, v, 0, ImageSize / 4);
        }

        if (Q3 != 0) {
            System.arraycopy(Src, (3 * ImageSize) / 4, w, 0, ImageSize / 4);
        }

        l = 0;

        for (x = 0; x < Height; x = x + 2) {
            for (y = 0; y < width; y = y + 2) {
                if (l != 0) {
                    // The base plane is delta coded along the whole scan and is not reset per row:
                    // each entry adds the previous decoded one modulo 256, so stored 10, 5, -3
                    // become 10, 15, 12.
                    t[l] = (byte) ((t[l] + t[l - 1]) & 0xFF);
                }

                // The multiply happens before the mask, so h0 is the low byte of t*Q1 read
                // unsigned, 0..255; for example, t = -56 with Q1 = 1 gives 200.
                h0 = t[l] * Q1 & 0xFF;
                if (Q2 != 0) {
                    z0 = (byte) (u[l] * Q2);
                    z1 = (byte) (v[l] * Q2);
                }
                if (Q3 != 0) {
                    z2 = (byte) (w[l] * Q3);
                }

                // The four outputs of a block are sums and differences of h0 with the three
                // details, each clamped to 0..255. Example: h0 100, z0 10, z1 -4 and z2 0 give 106
                // top-left, 86 top-right, 114 bottom-left and 94 bottom-right.
                h1 = h0 + z0 + z1 + z2;

                if (h1 < 0) {
                    h1 = 0;
                } else if (h1 > 255) {
                    h1 = 255;
                }

                k = (x * width) + y;
                iDecodeDic[k] = (byte) (h1 & 0xFF);

                h2 = h0 - z0 + z1 - z2;

                if (h2 < 0) {
                    h2 = 0;
                } else if (h2 > 255) {
                    h2 = 255;
                }

                k++;
                iDecodeDic[k] = (byte) (h2 & 0xFF);

                h3 = h0 + z0 - z1 - z2;
                if (h3 < 0) {
                    h3 = 0;
                } else if (h3 > 255) {
                    h3 = 255;
                }

                k = ((x + 1) * width) + y;
                iDecodeDic[k] = (byte) (h3 & 0xFF);

                h = h0 - z0 - z1 + z2;
                if (h < 0) {
                    h = 0;
                } else if (h > 255) {
                    h = 255;
                }

                k++;
                iDecodeDic[k] = (byte) (h & 0xFF);

                l++;
            }
        }

        return 0;
    }

    /**
     * Turns a compressed raw buffer into an uncompressed one in bOutputBuffer. The 12-byte header
     * is stripped, the body goes to decode_h, and the output gets a rebuilt header followed by
     * width*height pixels. Returns 0 on success, -5 for bad arguments or corrupt data, -6 for an
     * allocation failure, and -1 for any other decoder error, such as -11 from read_table_spec.
     */
    private static int decompressRawData(byte[] bInputBuffer, int iInputLength, byte[] bOutputBuffer, int iOutputLength) {
        if (bInputBuffer == null) {
            return -5;
        }
        if (iInputLength < 12) {
            return -5;
        }
        if (bOutputBuffer == null) {
            return -5;
        }
        // The output, sized by getDecodedSize, must be longer than the input, so a compressed
        // stream that is not smaller than the raw image is refused.
        if (iOutputLength <= iInputLength) {
            return -5;
        }

        int iDecodedLength = iOutputLength - 12;
        byte[] decodedData = new byte[iDecodedLength];
        // Sized to the decoded length rather than the compressed one; the check above guarantees
        // that the compressed body fits, and decode_h reads only the first iCompressedLength
        // bytes.
        byte[] InputBufferToDecoder = new byte[iDecodedLength];
        int iCompressedLength = iInputLength - 12;
        System.arraycopy(bInputBuffer, 12, InputBufferToDecoder, 0, iCompressedLength);

        // Uses the same little-endian layout that getDecodedSize reads, so the pixel count matches
        // the output size.
        int iWidth = (bInputBuffer[4] & 0xFF) + (bInputBuffer[5] & 0xFF) * 256;
        int iHeight = (bInputBuffer[3] & 0xFF) * 256 + (bInputBuffer[2] & 0xFF);

        if (FpsImageAPI.debugEnabled)
            Log.d("Prowess SDK 1.1.9FpsImageAPI", "NoofRows : " + iHeight);
        if (FpsImageAPI.debugEnabled)
            Log.d("Prowess SDK 1.1.9FpsImageAPI", "NoofColumns: " + iWidth);

        int compression_ret_value = decode_h(0, decodedData, iWidth, iHeight, InputBufferToDecoder, iCompressedLength);
        if (compression_ret_value < 0) {
            if (compression_ret_value == -376 || compression_ret_value == -692 || compression_ret_value == -690)
                return -5;
            if (compression_ret_value == -6)
                return -6;
            return -1;
        }

        // Construct the Final data back
        System.arraycopy(bInputBuffer, 0, bOutputBuffer, 0, 10);
        // The first ten header bytes are kept from the input, and bytes 10 and 11 are always set
        // to these fixed values.
        bOutputBuffer[10] = (byte) 0x2C;
        bOutputBuffer[11] = (byte) 0x08;
        System.arraycopy(decodedData, 0, bOutputBuffer, 12, iDecodedLength);
        return 0;
    }

    /**
     * Returns source itself when it is already RGB_565; otherwise returns a new RGB_565 copy drawn
     * through a Canvas. Returns null if anything throws.
     */
    private static Bitmap convertToRgb565(Bitmap source) {
        try {
            if (source.getConfig() == Bitmap.Config.RGB_565)
                return source;

            Bitmap rgb565Bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(rgb565Bitmap);

            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            canvas.drawBitmap(source, 0, 0, paint);

            return rgb565Bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when width is not a multiple of 4. Padding the row to the next multiple of 4 pixels
     * makes its 3-byte-per-pixel length a multiple of 4, as BMP rows require; for example, width
     * 250 needs 2 pad pixels, which is 6 bytes.
     */
    private static boolean needToInsertPadding(int width) {
        boolean status = false;
        if (width % 4 > 0) {
            status = true;
        }
        return status;
    }

    /**
     * Writes the low three bytes little-endian, so an ARGB pixel 0xFF112233 becomes 0x33 0x22
     * 0x11, the blue, green, red order of a 24-bit BMP, and alpha is dropped.
     */
    private static byte[] int24ToBytes(int i) {
        return (new byte[]{(byte) (i & 0xff),
                (byte) ((i & 0xff00) >> 8),
                (byte) ((i & 0xff0000) >> 16)});
    }

    /**
     * Little-endian 16-bit encoding for BMP header fields; for example, 24 becomes 0x18 0x00.
     */
    private static byte[] shortToBytes(short s) {
        return (new byte[]{(byte) (s & 0xff),
                (byte) ((s & 0xff00) >> 8)});
    }

    /**
     * Little-endian 32-bit encoding; for example, 54 becomes 0x36 0x00 0x00 0x00. The cast to byte
     * keeps only the low eight bits, so the sign-extending shift on the top byte has no effect.
     */
    private static byte[] intToBytes(int i) {
        return (new byte[]{(byte) (i & 0xff),
                (byte) ((i & 0xff00) >> 8),
                (byte) ((i & 0xff0000) >> 16),
                (byte) ((i & 0xff000000) >> 24)});
    }

    /**
     * True for a positive index that is a multiple of width - 1; bGetBmpFileData consults it only
     * when padding is needed.
     */
    private static boolean isRowPaddingRequired(int width, int index) {
        boolean status = false;
        if ((index > 0) && (index % (width - 1) == 0)) {
            status = true;
        }
        return status;
    }

    /**
     * Joins three bitmaps side by side into one RGB_565 bitmap whose width is the sum of theirs,
     * for example 64 + 256 + 64 = 384. All three must share b1's height, or null is returned.
     */
    private static Bitmap mergeBitmap(Bitmap b1, Bitmap b2, Bitmap b3) {
        if (FpsImageAPI.debugEnabled)
            Log.d("Prowess SDK 1.1.9FpsImageAPI", "mergeBitmap");
        Bitmap resultBitmap = null;
        if (b1.getHeight() != b2.getHeight()) {
            return null;
        } else if (b1.getHeight() != b3.getHeight()) {
            return null;
        }

        /**
         * Calculate the resultant width
         */
        int resultWidth = b1.getWidth() + b2.getWidth() + b3.getWidth();
        if (FpsImageAPI.debugEnabled)
            Log.d("Prowess SDK 1.1.9FpsImageAPI", "Resultant Width : " + resultWidth);

        /**
         * Create a new Bitmap with the resultant width and the height of the first bitmap
         */
        resultBitmap = Bitmap.createBitmap(resultWidth, b1.getHeight(), Bitmap.Config.RGB_565);

        // The canvas draws into resultBitmap, and each bitmap is placed at an x offset equal to
        // the total width of those drawn before it.
        Canvas canvas = new Canvas(resultBitmap);

        /**
         * Draw the first bitmap on the left
         */
        canvas.drawBitmap(b1, 0, 0, null);

        /**
         * Draw the second bitmap next to the first one
         */
        canvas.drawBitmap(b2, (b1.getWidth()), 0, null);

        /**
         * Draw the third bitmap at the right
         */
        canvas.drawBitmap(b3, (b1.getWidth() + b2.getWidth()), 0, null);

        return resultBitmap;
    }

    /**
     * Builds a raw buffer from a decoded WSQ image: the fixed header from the hex constant goes
     * into the first 12 bytes, followed by the pixels unchanged. Width and height are read only
     * for logging, so the header does not depend on the image's real size.
     */
    private static byte[] addNISTHeader(WsqImage wsqImage) {
        if (FpsImageAPI.debugEnabled)
            Log.d("Prowess SDK 1.1.9FpsImageAPI", "convertBit");
        byte[] imageStatistics;
        int width;
        int height;
        width = wsqImage.getWidth();
        height = wsqImage.getHeight();
        imageStatistics = wsqImage.getPixels();

        byte[] headerData = HexString.hexToBuffer("000a90010001f401f4012c08");

        if (FpsImageAPI.debugEnabled)
            Log.d("Prowess SDK 1.1.9FpsImageAPI", "Header Data : " + HexString.bufferToHex(headerData));

        byte[] rawPhysicalDataTemp = new byte[imageStatistics.length + 12];
        System.arraycopy(headerData, 0, rawPhysicalDataTemp, 0, headerData.length);
        System.arraycopy(imageStatistics, 0, rawPhysicalDataTemp, 12, imageStatistics.length);

        if (FpsImageAPI.debugEnabled)
            Log.e("Prowess SDK 1.1.9FpsImageAPI", "Processed Image Width:" + width + ", Height:" + height + ", Len:" + imageStatistics.length);
        if (FpsImageAPI.debugEnabled)
            Log.w("Prowess SDK 1.1.9FpsImageAPI", "Processed Raw Data Len : " + rawPhysicalDataTemp.length);
        return rawPhysicalDataTemp;
    }

    /**
     * Public entry for decompression. Returns the uncompressed raw image (12-byte header plus
     * pixels), or null after logging on any failure. OutOfMemoryError is caught separately because
     * it is an Error, not an Exception.
     */
    public static byte[] bGetUncompressedRawData(byte[] bCompressedRawData) {
        if (FpsImageAPI.debugEnabled)
            Log.d("Prowess SDK 1.1.9FpsImageAPI", "bGetUncompressedRawData");

        if ((bCompressedRawData == null) || (bCompressedRawData.length == 0)) {
            if (bCompressedRawData == null)
                Log.e("Prowess SDK 1.1.9FpsImageAPI", "Invalid bCompressedRawData ");
            else
                Log.e("Prowess SDK 1.1.9FpsImageAPI", "Invalid bCompressedRawData Length " + bCompressedRawData.length);
            return null;
        }

        try {
            int iDecodedSize = getDecodedSize(bCompressedRawData, bCompressedRawData.length);
            if (iDecodedSize < 0) {
                Log.e("Prowess SDK 1.1.9FpsImageAPI", "Invalid bCompressedRawData Header");
                return null;
            }
            // Sized as width*height + 12 from the header; decompressRawData also requires this to
            // be larger than the input.
            byte[] iDecodeDic = new byte[iDecodedSize];
            if (decompressRawData(bCompressedRawData, bCompressedRawData.length, iDecodeDic, iDecodeDic.length) < 0) {
                Log.e("Prowess SDK 1.1.9FpsImageAPI", "Invalid bCompressedRawData");
                return null;
            }
            return iDecodeDic;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            Log.e("Prowess SDK 1.1.9FpsImageAPI", "COMPRESS_RET_ALLOC_FAILED");
            return null;
        }
    }


    /**
     * Accepts only a 256 by 400 bitmap, widens it to 384 with white margins and returns it as a
     * 24-bit BMP file; any other size is logged and gives null. b is reassigned to the widened
     * bitmap, while sampleBmp keeps the original.
     */
    public static byte[] bGetFpsImageBmpData(Bitmap b) {
        Bitmap sampleBmp = b;
        byte[] b1 = null;
        if (b.getWidth() == 256 && b.getHeight() == 400) {
            b = mergeBitmap(sampleBmp);
            if (FpsImageAPI.debugEnabled)
                Log.d("Prowess SDK 1.1.9FpsImageAPI", "The Final bitmap is   Width:" + b.getWidth() + ", Height:" + sampleBmp.getHeight());
            b1 = bGetBmpFileData(b);
            return b1;
        } else {
            Log.e("Prowess SDK 1.1.9FpsImageAPI", "Invalid Input Fps Image,  Width:" + b.getWidth() + ", Height:" + b.getHeight());
            return null;
        }
    }


    /**
     * Adds a 64-pixel white strip on each side of the image, so a 256-wide input becomes the 384
     * width that bGetBmpFileData requires. Each strip has 400 rows to match the input height,
     * which the three-bitmap mergeBitmap checks.
     */
    private static Bitmap mergeBitmap(Bitmap singleBitmap) {
        Bitmap emptyBitmap1 = Bitmap.createBitmap(64, 400, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(emptyBitmap1);
        Paint defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        defaultPaint.setStyle(Paint.Style.FILL);
        defaultPaint.setColor(Color.WHITE);
        canvas.drawPaint(defaultPaint);
        canvas.save();
        canvas.restore();

        Bitmap emptyBitmap2 = Bitmap.createBitmap(64, 400, Bitmap.Config.RGB_565);
        Canvas canvas1 = new Canvas(emptyBitmap2);
        Paint defaultPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        defaultPaint1.setStyle(Paint.Style.FILL);
        defaultPaint1.setColor(Color.WHITE);
        canvas1.drawPaint(defaultPaint1);
        canvas1.save();
        canvas1.restore();

        return mergeBitmap(emptyBitmap1, singleBitmap, emptyBitmap2);
    }

    /**
     * Encodes a 384-wide bitmap as an uncompressed 24-bit BMP: a 14-byte file header, a 40-byte
     * info header and the pixel rows. Other widths and null give null. An exception inside,
     * including one from a failed RGB_565 conversion, is printed and also gives null.
     */
    public static byte[] bGetBmpFileData(Bitmap bmpData) {

        if (bmpData == null) {
            return null;
        }

        if (bmpData.getWidth() != 384) {
            Log.e("Prowess SDK 1.1.9FpsImageAPI", "Invalid Input BMP Image,  Width:" + bmpData.getWidth() + ", Height:" + bmpData.getHeight());
            return null;
        }


        Bitmap rgb565Bitmap;
        // Pixels pass through RGB_565, so each channel read back by getPixels carries only 5 or 6
        // significant bits.
        if (bmpData.getConfig() == Bitmap.Config.RGB_565)
            rgb565Bitmap = bmpData;
        else
            rgb565Bitmap = convertToRgb565(bmpData);

        byte[] bmpFileData = null;

        try {
            int width;
            int height;

            width = rgb565Bitmap.getWidth();
            height = rgb565Bitmap.getHeight();

            boolean padding = needToInsertPadding(width);
            byte[] paddingBytes = null;
            int padsize = 0;
            if (padding) {
                // Pad count in pixels; each pad pixel is three 0xFF bytes.
                padsize = 4 - width % 4;
                paddingBytes = new byte[padsize * 3];
                for (int i = 0; i < paddingBytes.length; i++)
                    paddingBytes[i] = (byte) 0xff;
            }

            int numofPixels, bmpHeight, fileSize, rawDataSize, width_calculated = width;
            int[] pixels;

            width_calculated = width_calculated + padsize;
            numofPixels = width * height;
            // Example: width 384 needs no padding, so with height 400 the pixel data is 1152*400 =
            // 460800 bytes and the file is 460854 bytes.
            rawDataSize = (width_calculated * 3) * height;
            // 40 is written as the info-header size field.
            bmpHeight = 40;
            // 54 is the size of the two headers together and is also the data offset written
            // below.
            fileSize = rawDataSize + 54;

            pixels = new int[numofPixels];
            rgb565Bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // The buffer is sized exactly to fileSize; writing more than that throws
            // BufferOverflowException, which is caught below.
            ByteBuffer bb = ByteBuffer.allocate(fileSize);
            //bmp header
            bb.put((byte) 0x42); /*File Identifier*/
            bb.put((byte) 0x4D);
            bb.put(intToBytes(fileSize)); /*File Size*/
            bb.put(shortToBytes((short) 0)); /*Reserverd*/
            bb.put(shortToBytes((short) 0)); /*Reserverd*/
            bb.put(intToBytes(54)); /*Start of Image Data*/

            bb.put(intToBytes(bmpHeight)); /*Header Size*/
            bb.put(intToBytes(width)); /*Width of the image*/
            bb.put(intToBytes(height)); /*Height of the image*/
            bb.put(shortToBytes((short) 1)); /*Color Planes*/
            bb.put(shortToBytes((short) 24)); /*bits per pixel*/
            bb.put(intToBytes(0)); /*Compression*/
            bb.put(intToBytes(rawDataSize)); /*Size of the RAW data*/
            bb.put(intToBytes(0)); /*Horizontal Resolution in Pixel/m*/
            bb.put(intToBytes(0)); /*Vertical Resolution in Pixel/m*/
            bb.put(intToBytes(0)); /*Number of Colors in the Color Palette*/
            bb.put(intToBytes(0)); /*Key Colors*/

            // bmp pixels
            for (int ii = height; ii > 0; ii--) {
                // BMP rows run bottom-up, so the outer loop starts from the last image row; for
                // row ii the pixel indices run from (ii-1)*width to ii*width-1.
                for (int jj = (ii - 1) * width; jj < ii * width; jj++) {
                    bb.put(int24ToBytes(pixels[jj]));
                    if (padding) {
                        if (isRowPaddingRequired(width, jj))
                            bb.put(paddingBytes);
                    }
                }
            }
            bmpFileData = bb.array();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmpFileData;
    }




    /**
     * @param bUncompressedRawImageData is the byte array of un-compressed raw image data
     * @return Returns ISO FIR Image byte array
     */
    public static byte[] bConvertRaw2ISOFIR(byte[] bUncompressedRawImageData) {
        // Swaps the 12-byte raw header for the fixed header from the hex constant and keeps the
        // pixels. The result is sized for a 46-byte header, so it is the input length plus 34, and
        // the header's contents are the same whatever the image size. Returns null for null or
        // empty input, or when a copy throws.
        byte[] ISOFIRHeader;

        try {
            if (FpsImageAPI.debugEnabled)
                Log.d("Prowess SDK 1.1.9FpsImageAPI", "ConvertRaw2ISOFIR");

            if ((bUncompressedRawImageData == null) || (bUncompressedRawImageData.length == 0)) {
                if (bUncompressedRawImageData == null)
                    Log.e("Prowess SDK 1.1.9FpsImageAPI", "Invalid bUncompressedRawImageData ");
                else
                    Log.e("Prowess SDK 1.1.9FpsImageAPI", "Invalid bUncompressedRawImageData Length " + bUncompressedRawImageData.length);
                return null;
            }

            // The pixels are taken from a private copy of the input.
            int len = bUncompressedRawImageData.length;
            byte[] rawImgData = new byte[len];
            System.arraycopy(bUncompressedRawImageData, 0, rawImgData, 0, len);
            int FIRHeaderLen = 0;

            FIRHeaderLen = 46;
            ISOFIRHeader = new byte[(FIRHeaderLen - 12) + len];
            len = len - 12;
            // Frame
            byte HeaderData[];
            HeaderData = HexString.hexToBuffer("464952003031300000000001902e0000001f010101f401f401f401f4080000000001900e00010100000100019000");

            System.arraycopy(HeaderData, 0, ISOFIRHeader, 0, HeaderData.length);
            System.arraycopy(rawImgData, 12, ISOFIRHeader, HeaderData.length, len);

            return ISOFIRHeader;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * @param bRAWImageData is the byte array of un-compressed raw image data
     * @param fBitrate      is be the wsq compress bitrate
     * @param isNISTHeaderRequried whether the NIST header is written
     * @return Returns WSQ compressed image byte array
     */
    public static byte[] bConvertRaw2Wsq(byte[] bRAWImageData, float fBitrate, boolean isNISTHeaderRequried) {
        // Accepts only a 102412-byte raw image (256 by 400 pixels plus a 12-byte header) and a
        // bitrate from 0.75 to 2.25; anything else gives null. The pixels are stored with their
        // row order reversed, wrapped in a WsqImage and encoded by WsqEncoder. Exceptions give
        // null, and their stack traces are printed only when debug logging is on.
        byte[] wsqImageData;
        try {
            if ((bRAWImageData == null) || (bRAWImageData.length != 102412)) {
                if (bRAWImageData == null)
                    Log.e("Prowess SDK 1.1.9FpsImageAPI", "Invalid bRAWImageData ");
                else
                    Log.e("Prowess SDK 1.1.9FpsImageAPI", "Invalid bRAWImageData Length " + bRAWImageData.length);
                return null;
            }
            if ((fBitrate < 0.75f) || (fBitrate > 2.25f)) {
                Log.e("Prowess SDK 1.1.9FpsImageAPI", "fBitrate out of Range [0.75 - 2.25]");
                return null;
            }
            if (debugEnabled)
                Log.i("Prowess SDK 1.1.9FpsImageAPI", "fBitrate is in Range [0.75 - 2.25]");

            if (debugEnabled)
                Log.i("Prowess SDK 1.1.9FpsImageAPI", "bConvertRAW2WSQ Raw_Len: " + bRAWImageData.length);

            if (debugEnabled) {
                if (isNISTHeaderRequried)
                    Log.i("Prowess SDK 1.1.9FpsImageAPI", "NIST Header is Required");
                else
                    Log.i("Prowess SDK 1.1.9FpsImageAPI", "NIST Header is NOT Required");
            }

            byte[] rawDataWithOutHeader = new byte[bRAWImageData.length - 12];
            System.arraycopy(bRAWImageData, 12, rawDataWithOutHeader, 0, rawDataWithOutHeader.length);
            int width = 256;
            int height = 400;

            if (debugEnabled)
                Log.e("Prowess SDK 1.1.9FpsImageAPI", "Creating Bitmap");

            byte[] rotated = new byte[rawDataWithOutHeader.length];
            int m = 0;
            // Reverses the row order: output row 0 takes input row 399, row 1 takes row 398, and
            // each row keeps its 256 bytes in order.
            for (int i = 399; i >= 0; i--) {
                for (int j = 0; j < 256; j++) {
                    rotated[m++] = rawDataWithOutHeader[j + i * 256];
                }
            }
            if (debugEnabled)
                Log.e("Prowess SDK 1.1.9FpsImageAPI", "Bitmap Rotated");

            WsqImage wsqImg = new WsqImage(rotated, width, height, -1, 8, 1);

            if (debugEnabled)
                Log.e("Prowess SDK 1.1.9FpsImageAPI", "Bitmap Generated.... Encoding WSQ.... ");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Encodes at fBitrate into baos; the flag is passed through to decide whether the
            // header is written, and the last argument is an empty string.
            WsqEncoder.encode(baos, wsqImg, fBitrate, isNISTHeaderRequried, "");


            wsqImageData = baos.toByteArray();

            if (debugEnabled) {
                if (wsqImageData != null)
                    Log.e("Prowess SDK 1.1.9FpsImageAPI", "Error bout len ....... " + wsqImageData.length);
                else
                    Log.e("Prowess SDK 1.1.9FpsImageAPI", "Error due to bytos.......");
            }

            return wsqImageData;
        } catch (Exception e) {
            if (debugEnabled) {
                Log.e("Prowess SDK 1.1.9FpsImageAPI", "Exception in conversion.... ");
                e.printStackTrace();
            }
        }
        return null;

    }

    /**
     * @param bOut is the byte array of un-compressed raw image data
     * @return Returns Bitmap byte array
     */
    public static byte[] bConvertRaw2bmp(byte[] bOut) {
        // Builds an 8-bit grayscale BMP from an uncompressed raw image: a 14-byte file header, a
        // 40-byte info header, a 1024-byte palette, then the pixel bytes that follow the raw
        // header. Width and height come from raw bytes 4..5 and 2..3. Returns null for null or
        // empty input, or if building throws, such as for input shorter than the 12-byte header.
        if (FpsImageAPI.debugEnabled)
            Log.d("Prowess SDK 1.1.9FpsImageAPI", "ConvertRaw2bmp");
        if ((bOut == null) || (bOut.length == 0)) {
            if (bOut == null)
                Log.e("Prowess SDK 1.1.9FpsImageAPI", "Invalid bUncompressedRawImageData ");
            else
                Log.e("Prowess SDK 1.1.9FpsImageAPI", "Invalid bUncompressedRawImageData Length " + bOut.length);
            return null;
        }
        byte[] bmpImgData = null;
        try {
            FrameHeader frHdr = new FrameHeader();
            BitmapInfoHeader bmpHdr = new BitmapInfoHeader();

            int len = bOut.length;

            byte[] rawImgDataWithOutHeader = new byte[len];
            int srColorTableSize = 4;
            int BmpHdrOffset = 14;
            int bmpHdrSize = 40;
            // Pixel data starts after the 14 + 40 header bytes and 256 palette entries of 4 bytes
            // each, at offset 1078.
            int bmpImgDataOffset = bmpHdrSize + BmpHdrOffset + 1024;
            int bmpImgDataLen = (len + bmpImgDataOffset);
            bmpImgData = new byte[bmpImgDataLen];
            System.arraycopy(bOut, 0, rawImgDataWithOutHeader, 0, len);
            //bmp header
            frHdr.magicLow = 0x42;//b
            frHdr.magicHigh = 0x4D;//m
            // fileSize counts the 1078 header and palette bytes plus the len - 12 pixel bytes.
            frHdr.fileSize = bmpImgDataLen - 12;
            frHdr.reserved = 0;
            frHdr.dataOffset = (BmpHdrOffset + bmpHdrSize + 1024);
            //bimap info header
            bmpHdr.headerSize = bmpHdrSize;
            // Combines the width bytes at raw offsets 4 and 5, with offset 5 as the high byte.
            bmpHdr.width = ((rawImgDataWithOutHeader[5] << 8) | rawImgDataWithOutHeader[4]);
            bmpHdr.height = ((rawImgDataWithOutHeader[3] << 8) | rawImgDataWithOutHeader[2]);
            bmpHdr.planes = 1;
            bmpHdr.bitCount = rawImgDataWithOutHeader[11];
            bmpHdr.compression = 0;
            bmpHdr.imageSize = 0;
            bmpHdr.xPelsPerMeter = 0;
            bmpHdr.yPelsPerMeter = 0;
            bmpHdr.colorsUsed = 0;
            bmpHdr.colorsImportant = 0;

            //copy FrameHeader to bmpImgData
            bmpImgData[0] = ((byte) (frHdr.magicLow & 0xFF));
            bmpImgData[1] = ((byte) (frHdr.magicHigh & 0xFF));
            bmpImgData[2] = ((byte) (frHdr.fileSize & 0xFF));
            bmpImgData[3] = ((byte) (frHdr.fileSize >> 8 & 0xFF));
            bmpImgData[4] = ((byte) (frHdr.fileSize >> 16 & 0xFF));
            bmpImgData[5] = ((byte) (frHdr.fileSize >> 24 & 0xFF));
            bmpImgData[6] = ((byte) (frHdr.reserved & 0xFF));
            bmpImgData[7] = ((byte) (frHdr.reserved & 0xFF));
            bmpImgData[8] = ((byte) (frHdr.reserved & 0xFF));
            bmpImgData[9] = ((byte) (frHdr.reserved & 0xFF));
            bmpImgData[10] = ((byte) (frHdr.dataOffset & 0xFF));
            bmpImgData[11] = ((byte) (frHdr.dataOffset >> 8 & 0xFF));
            bmpImgData[12] = ((byte) (frHdr.dataOffset >> 16 & 0xFF));
            bmpImgData[13] = ((byte) (frHdr.dataOffset >> 24 & 0xFF));

            //copy BitmapInfoHeader to bmpImgData
            bmpImgData[14] = ((byte) (bmpHdr.headerSize & 0xFF));
            bmpImgData[15] = ((byte) (bmpHdr.headerSize >> 8 & 0xFF));
            bmpImgData[16] = ((byte) (bmpHdr.headerSize >> 16 & 0xFF));
            bmpImgData[17] = ((byte) (bmpHdr.headerSize >> 24 & 0xFF));
            bmpImgData[18] = ((byte) (bmpHdr.width & 0xFF));
            bmpImgData[19] = ((byte) (bmpHdr.width >> 8 & 0xFF));
            bmpImgData[20] = ((byte) (bmpHdr.width >> 16 & 0xFF));
            bmpImgData[21] = ((byte) (bmpHdr.width >> 24 & 0xFF));
            // The height field is copied straight from raw bytes 2 and 3, with its upper two bytes
            // zero; as a positive height, it marks the rows as stored bottom-up.
            bmpImgData[22] = rawImgDataWithOutHeader[2];
            bmpImgData[23] = rawImgDataWithOutHeader[3];
            bmpImgData[24] = 0;
            bmpImgData[25] = 0;
            bmpImgData[26] = ((byte) (bmpHdr.planes & 0xFF));
            bmpImgData[27] = ((byte) (bmpHdr.planes >> 8 & 0xFF));
            // 8 bits per pixel, so each pixel byte is a palette index.
            bmpImgData[28] = 8;
            bmpImgData[29] = 0;
            bmpImgData[30] = ((byte) (bmpHdr.compression & 0xFF));
            bmpImgData[31] = ((byte) (bmpHdr.compression >> 8 & 0xFF));
            bmpImgData[32] = ((byte) (bmpHdr.compression >> 16 & 0xFF));
            bmpImgData[33] = ((byte) (bmpHdr.compression >> 24 & 0xFF));
            bmpImgData[34] = ((byte) (bmpHdr.imageSize & 0xFF));
            bmpImgData[35] = ((byte) (bmpHdr.imageSize >> 8 & 0xFF));
            bmpImgData[36] = ((byte) (bmpHdr.imageSize >> 16 & 0xFF));
            bmpImgData[37] = ((byte) (bmpHdr.imageSize >> 24 & 0xFF));
            bmpImgData[38] = ((byte) (bmpHdr.xPelsPerMeter & 0xFF));
            bmpImgData[39] = ((byte) (bmpHdr.xPelsPerMeter >> 8 & 0xFF));
            bmpImgData[40] = ((byte) (bmpHdr.xPelsPerMeter >> 16 & 0xFF));
            bmpImgData[41] = ((byte) (bmpHdr.xPelsPerMeter >> 24 & 0xFF));
            bmpImgData[42] = ((byte) (bmpHdr.yPelsPerMeter & 0xFF));
            bmpImgData[43] = ((byte) (bmpHdr.yPelsPerMeter >> 8 & 0xFF));
            bmpImgData[44] = ((byte) (bmpHdr.yPelsPerMeter >> 16 & 0xFF));
            bmpImgData[45] = ((byte) (bmpHdr.yPelsPerMeter >> 24 & 0xFF));
            bmpImgData[46] = ((byte) (bmpHdr.colorsUsed & 0xFF));
            bmpImgData[47] = ((byte) (bmpHdr.colorsUsed >> 8 & 0xFF));
            bmpImgData[48] = ((byte) (bmpHdr.colorsUsed >> 16 & 0xFF));
            bmpImgData[49] = ((byte) (bmpHdr.colorsUsed >> 24 & 0xFF));
            bmpImgData[50] = ((byte) (bmpHdr.colorsImportant & 0xFF));
            bmpImgData[51] = ((byte) (bmpHdr.colorsImportant >> 8 & 0xFF));
            bmpImgData[52] = ((byte) (bmpHdr.colorsImportant >> 16 & 0xFF));
            bmpImgData[53] = ((byte) (bmpHdr.colorsImportant >> 24 & 0xFF));

            int pad = BmpHdrOffset + bmpHdrSize;

            int arrayIdx = 0;
            byte red, green, blue, unused;

            // grayscale color table
            for (int clrIdx = 0; clrIdx <= 255; clrIdx++) {
                // Palette entry n is gray level n, stored as blue, green, red and then a zero
                // byte, so each pixel byte displays as its own gray value.
                red = green = blue = (byte) (clrIdx & 0xFF);
                unused = 0x00;
                bmpImgData[pad + arrayIdx * srColorTableSize + 0] = blue;
                bmpImgData[pad + arrayIdx * srColorTableSize + 1] = green;
                bmpImgData[pad + arrayIdx * srColorTableSize + 2] = red;
                bmpImgData[pad + arrayIdx * srColorTableSize + 3] = unused;
                arrayIdx++;
            }
            pad = pad + arrayIdx * srColorTableSize;
            // pad now points past the 256 entries; the raw pixels are copied there without their
            // 12-byte header and without reordering rows.
            System.arraycopy(rawImgDataWithOutHeader, 12, bmpImgData, pad, len - 12);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bmpImgData;
    }

    /**
     * @param bWSQImageData is the byte array of WSQ Compressed image data
     * @return Returns uncompressed NIST RAW Image byte array
     */
    public static byte[] bConvertWsq2Raw(byte[] bWSQImageData) {
        // Decodes WSQ data with WsqDecoder, prefixes the fixed header through addNISTHeader, then
        // reverses the order of 400 rows of 256 pixels while keeping the header in front. Returns
        // null for null or empty input, or when decoding or copying throws, including when the
        // decoded image holds fewer than 102400 pixels.
        byte[] completeRawData;
        try {
            if (FpsImageAPI.debugEnabled)
                Log.d("Prowess SDK 1.1.9FpsImageAPI", "bConvertWSQ2RAW");
            if ((bWSQImageData == null) || (bWSQImageData.length == 0)) {
                if (bWSQImageData == null)
                    Log.e("Prowess SDK 1.1.9FpsImageAPI", "Invalid bWSQImageData ");
                else
                    Log.e("Prowess SDK 1.1.9FpsImageAPI", "Invalid bWSQImageData Length " + bWSQImageData.length);
                return null;
            }
            WsqImage bOut = WsqDecoder.decode(new ByteArrayInputStream(bWSQImageData));

            byte[] wsqImage = addNISTHeader(bOut);

            if (FpsImageAPI.debugEnabled)
                Log.e("Prowess SDK 1.1.9FpsImageAPI", ">>>>> Len of bOut : " + wsqImage.length);

            // The first 12 bytes are the header written by addNISTHeader; they are set aside and
            // put back unchanged after the flip.
            byte[] hdr1 = new byte[12];
            System.arraycopy(wsqImage, 0, hdr1, 0, hdr1.length);
            byte[] wsqDataTemp = new byte[wsqImage.length - 12];
            byte[] wsqdAtaFinal = new byte[wsqImage.length - 12];
            System.arraycopy(wsqImage, 12, wsqDataTemp, 0, wsqDataTemp.length);

            if (FpsImageAPI.debugEnabled)
                Log.e("Prowess SDK 1.1.9FpsImageAPI", "Copy Complete....");

            int width = 256;
            int m = 0;
            // The same row reversal as in bConvertRaw2Wsq: output row 0 takes source row 399.
            for (int i = 399; i >= 0; i--) {
                for (int j = 0; j < 256; j++) {
                    wsqdAtaFinal[m++] = wsqDataTemp[j + i * width];
                }
            }

            if (FpsImageAPI.debugEnabled)
                Log.e("Prowess SDK 1.1.9FpsImageAPI", "INVERT Complete....");

            completeRawData = new byte[wsqImage.length];

            System.arraycopy(hdr1, 0, completeRawData, 0, hdr1.length);
            System.arraycopy(wsqdAtaFinal, 0, completeRawData, 12, wsqdAtaFinal.length);

            if (FpsImageAPI.debugEnabled)
                Log.e("Prowess SDK 1.1.9FpsImageAPI", "Hdr + Data Complete....");
            return completeRawData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @param bWSQImageData is the byte array of WSQ Compressed image data
     * @return Returns uncompressed Bitmap Image byte array
     */
    public static byte[] bConvertWsq2Bmp(byte[] bWSQImageData) {
        // Runs bConvertWsq2Raw and feeds its result to bConvertRaw2bmp; a null from the first step
        // is logged by the second, which then returns null. Any exception gives null without a
        // stack trace.
        byte[] bmpImgData;
        try {
            if (FpsImageAPI.debugEnabled)
                Log.d("Prowess SDK 1.1.9FpsImageAPI", "bConvertWSQ2BMP");
            if ((bWSQImageData == null) || (bWSQImageData.length == 0)) {
                if (bWSQImageData == null)
                    Log.e("Prowess SDK 1.1.9FpsImageAPI", "Invalid bWSQImageData ");
                else
                    Log.e("Prowess SDK 1.1.9FpsImageAPI", "Invalid bWSQImageData Length " + bWSQImageData.length);
                return null;
            }
            bmpImgData = bConvertRaw2bmp(bConvertWsq2Raw(bWSQImageData));
            return bmpImgData;
        } catch (Exception e) {
            return null;
        }
    }
}
