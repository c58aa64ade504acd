/*
 * Turns WSQ data into a WsqImage through the JNBIS decoder, and separately cuts a width x height
 * block into nested rectangles by repeated halving. decomposeBlock drives the geometry:
 * computeSubbandLayout fills twenty Regions with liftRegions, then decomposeLevel reads five of
 * them and fills sixty-four Nodes with liftNodeBlock and liftNodes. The node step must follow the
 * layout step on the same context, because it reads context.regions. Each split halves a size, and
 * when the size is odd either the region index or the caller's flags choose which side gets the
 * extra pixel.
 */
package unnamed;

import org.jnbis.api.Jnbis;
import org.jnbis.api.model.Bitmap;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes WSQ through the JNBIS library.
 *
 * The other members compute the region and node geometry used to cut a width x height block into
 * subbands. They write only into a DecoderContext passed in and keep no state of their own.
 */
public class WsqDecoder {

    /**
     * Reads the whole stream through JNBIS's WSQ decoder and moves the bitmap's six properties
     * into a WsqImage. The pixel array goes in as the Bitmap returns it, so WsqImage holds that
     * same array. Nothing is caught here, so JNBIS decoding errors reach the caller unchanged.
     */
    public static WsqImage decode(InputStream wsqData) {
        Bitmap bitmap = Jnbis.wsq().decode(wsqData).asBitmap();
        return new WsqImage(bitmap.getPixels(), bitmap.getWidth(), bitmap.getHeight(),
                bitmap.getPpi(), bitmap.getDepth(), bitmap.getLossyFlag());
    }

    /**
     * Logger named "WSQHelper"; the geometry methods below log through Logger2's static calls
     * rather than through this field.
     */
    private static final Logger2 log = Logger2.getLogger("WSQHelper");

    // --- Region geometry within a subband block ---
    strictfp static class Region {
        /**
         * Offsets are absolute within the whole block, because liftRegions adds the parent's
         * offset when it places each child region.
         */
        int offsetX;       // horizontal start offset
        int offsetY;       // vertical start offset
        int regionWidth;   // width of region
        int regionHeight;  // height of region
        /**
         * Set to 1 by computeSubbandLayout for regions 2, 4, 7, 9, 11, 13, 16 and 18; every other
         * region keeps 0.
         */
        int skipRow;       // row skip flag
        /**
         * Set to 1 for regions 3, 5, 8, 9, 12, 13, 17 and 18, so regions 9, 13 and 18 carry both
         * flags.
         */
        int skipCol;       // column skip flag
    }

    // --- Subband node descriptor ---
    strictfp static class Node {
        /**
         * Start coordinates are absolute like Region offsets, and neighbouring nodes abut: a right
         * or lower node starts exactly at its neighbour's start plus that neighbour's length.
         */
        int startX;   // horizontal start coordinate of the node
        int startY;   // vertical start coordinate of the node
        int lengthX;  // horizontal length of the node
        int lengthY;  // vertical length of the node
    }

    /**
     * alpha, beta and gamma start at 0.0f as field defaults; buffer can be swapped for another
     * array, while the three temp arrays stay the same 64-entry objects for the object's life.
     */
    strictfp static class Quantizer {
        float alpha;
        float beta;
        float gamma;
        float[] buffer = new float[64];
        final float[] tempX = new float[64];
        final float[] tempY = new float[64];
        final float[] tempZ = new float[64];
    }

    // --- Core decoding context ---
    strictfp static class DecoderContext {
        /**
         * Both stay null until computeSubbandLayout and decomposeLevel allocate them, and each of
         * those calls replaces the whole array, dropping earlier Region or Node objects.
         */
        Region[] regions;    // subband regions
        Node[] nodes;        // node list
        /**
         * The constructor fills all eight slots, so none is null once a context exists.
         */
        final HuffmanTable[] states = new HuffmanTable[8];
        final Filters filters = new Filters();
        final BitReader coder = new BitReader();
        final Quantizer quantizer = new Quantizer();
        final List<String> messages = new ArrayList<>();

        /**
         * A byte field already starts at 0, so the loop's real work is creating the eight tables;
         * setting bits just makes the start value explicit.
         */
        public DecoderContext() {
            // Initialize Huffman tables
            for (int i = 0; i < 8; i++) {
                states[i] = new HuffmanTable();
                states[i].bits = 0;
            }
        }
    }

    // --- Filter coefficient container ---
    static class Filters {
        /**
         * Four fixed coefficient arrays of lengths 8, 8, 7 and 9, held statically and so shared by
         * every Filters instance.
         */
        static final float[] filter8Low = new float[]{0.03226944f, -0.05261415f, -0.18870142f, 0.60328895f,
                -0.60328895f, 0.18870142f, 0.05261415f, -0.03226944f};
        static final float[] filter8High = new float[]{0.07565691f, -0.12335584f, -0.09789297f, 0.8526987f,
                0.8526987f, -0.09789297f, -0.12335584f, 0.07565691f};
        static final float[] filter7Low = new float[]{0.06453888f, -0.040689416f, -0.41809228f, 0.7884856f,
                -0.41809228f, -0.040689416f, 0.06453888f};
        static final float[] filter9High = new float[]{0.037828457f, -0.023849465f, -0.1106244f, 0.37740284f,
                0.8526987f, 0.37740284f, -0.1106244f, -0.023849465f, 0.037828457f};

        int outerIndex;
        int innerIndex;
        int rowCount;
        int colCount;

        /**
         * These start out referring to the static nine- and seven-entry arrays themselves, not
         * copies, so writing an element through highPass or lowPass changes the shared array for
         * all instances.
         */
        float[] highPass = filter9High;
        float[] lowPass = filter7Low;
    }

    strictfp static class BitReader {
        float scale;
        char mode;
        final float[] lowBand = new float[64];
        final float[] highBand = new float[64];
    }

    /**
     * codeLengths has 16 entries and codeValues 257; DecoderContext's constructor sets bits to 0
     * for each of its eight tables.
     */
    strictfp static class HuffmanTable {
        byte bits;
        int[] codeLengths = new int[16];
        int[] codeValues = new int[257];
    }

    strictfp static class Parameters {
        int left;
        int top;
        int width;
        int height;
        float lowPassScale;
        float highPassScale;
        int rows;
        int cols;
    }

    strictfp static class Point {
        int posX;
        int posY;
    }

    /**
     * rowOffsets and colOffsets start null and must be given arrays before any element is read.
     */
    strictfp static class Stream {
        int streamWidth;
        int streamHeight;
        int stride;
        int[] rowOffsets;
        int[] colOffsets;
    }

    // --- Generic mutable holder ---
    strictfp static class Holder<T> {
        public T value;

        /**
         * Delegates to the one-argument constructor with null, so value starts null.
         */
        public Holder() {
            this(null);
        }

        public Holder(T value) {
            this.value = value;
        }
    }

    // low-bit masks: bitMasks[n] == (1 << n) - 1
    static int[] bitMasks = new int[9];

    static {
        // Entry n keeps the low n bits when ANDed with an int, for example 0xAB & bitMasks[4]
        // gives 0xB.
        bitMasks[0] = 0;
        bitMasks[1] = 1;
        bitMasks[2] = 3;
        bitMasks[3] = 7;
        bitMasks[4] = 15;
        bitMasks[5] = 31;
        bitMasks[6] = 63;
        bitMasks[7] = 127;
        bitMasks[8] = 255;
    }

    /**
     * Builds the node list from the regions laid out by computeSubbandLayout.
     */
    strictfp static void decomposeLevel(DecoderContext context, int nodeCount) {
        // All nodeCount nodes are created first because liftNodeBlock and liftNodes only write
        // fields of existing Node objects. decomposeBlock passes 64 and the highest index written
        // below is 63 (the block at 48 plus 15), so a smaller count throws
        // ArrayIndexOutOfBoundsException.
        context.nodes = new Node[nodeCount];
        for (int idx = 0; idx < context.nodes.length; idx++)
            context.nodes[idx] = new Node();
        // Each call cuts one region into sixteen nodes from a fixed base index: region 14 at 3,
        // region 4 at 19, region 0 at 48 and region 5 at 35. The flag pair picks where odd pixels
        // go: region 4 (0, 1) gives the extra column to the high half, region 5 (1, 0) the extra
        // row to the high half, the others both to the low half.
        liftNodeBlock(context, 3, context.regions[14].regionWidth, context.regions[14].regionHeight,
                context.regions[14].offsetX, context.regions[14].offsetY, 0, 0);

        liftNodeBlock(context, 19, context.regions[4].regionWidth, context.regions[4].regionHeight,
                context.regions[4].offsetX, context.regions[4].offsetY, 0, 1);

        // Nodes 48 to 50 lie inside both this block and the block at 35; the call at 35 runs
        // later, so its values are the ones left in those three nodes.
        liftNodeBlock(context, 48, context.regions[0].regionWidth, context.regions[0].regionHeight,
                context.regions[0].offsetX, context.regions[0].offsetY, 0, 0);

        liftNodeBlock(context, 35, context.regions[5].regionWidth, context.regions[5].regionHeight,
                context.regions[5].offsetX, context.regions[5].offsetY, 1, 0);

        // Cuts region 19 into nodes 0 to 3. It runs last, so node 3 ends with this quarter split
        // instead of what the block at 3 wrote.
        liftNodes(context, 0, context.regions[19].regionWidth, context.regions[19].regionHeight, context.regions[19].offsetX, context.regions[19].offsetY);

        // When debugging is on, logs start and length of nodes 0 to 59.
        if (Logger2.isDebugEnabled()) {
            for (int i = 0; i < 60; i++) {
                Logger2.debug("t{} -> x = {}  y = {} : lx = {}  ly = {}", i, context.nodes[i].startX, context.nodes[i].startY, context.nodes[i].lengthX, context.nodes[i].lengthY);
            }
        }
        Logger2.print(new Object[]{""});
        Logger2.print(new Object[]{""});
    }

    strictfp static void decomposeBlock(DecoderContext context, int width, int height) {
        // Twenty regions cover indices 0 to 19. The layout must come first: decomposeLevel reads
        // regions 0, 4, 5, 14 and 19, and before this call context.regions is null, which would
        // throw NullPointerException.
        computeSubbandLayout(context, 20, width, height);

        Logger2.print(new Object[]{""});
        Logger2.print(new Object[]{""});
        decomposeLevel(context, 64);
    }

    /**
     * Lays out the subband regions of a width x height block.
     */
    strictfp static void computeSubbandLayout(DecoderContext context, int regionCount, int width, int height) {
        context.regions = new Region[regionCount];
        for (int i = 0; i < regionCount; i++) {
            context.regions[i] = new Region();
            context.regions[i].skipRow = 0;
            context.regions[i].skipCol = 0;
        }


        context.regions[2].skipRow = 1;
        context.regions[4].skipRow = 1;
        context.regions[7].skipRow = 1;
        context.regions[9].skipRow = 1;
        context.regions[11].skipRow = 1;
        context.regions[13].skipRow = 1;
        context.regions[16].skipRow = 1;
        context.regions[18].skipRow = 1;

        context.regions[3].skipCol = 1;
        context.regions[5].skipCol = 1;
        context.regions[8].skipCol = 1;
        context.regions[9].skipCol = 1;
        context.regions[12].skipCol = 1;
        context.regions[13].skipCol = 1;
        context.regions[17].skipCol = 1;
        context.regions[18].skipCol = 1;

        // first split of the whole block into four regions
        liftRegions(context, 0, 1, width, height, 0, 0, 1);

        // next splits depend on the halves of region 1
        int yLow, yHigh, xLow, xHigh;
        // Worked for a 545 x 622 block: region 1 is 273 x 311, so the odd width gives yHigh = 137,
        // yLow = 136, and the odd height gives xLow = 156, xHigh = 155. An odd width hands the
        // extra pixel to the high half, an odd height to the low half.
        if (context.regions[1].regionWidth % 2 == 0) {
            yLow = context.regions[1].regionWidth / 2;
            yHigh = context.regions[1].regionWidth / 2;
        } else {
            yHigh = (context.regions[1].regionWidth + 1) / 2;
            yLow = yHigh - 1;
        }
        if (context.regions[1].regionHeight % 2 == 0) {
            xLow = context.regions[1].regionHeight / 2;
            xHigh = context.regions[1].regionHeight / 2;
        } else {
            xLow = (context.regions[1].regionHeight + 1) / 2;
            xHigh = xLow - 1;
        }
        // Region 4 is a yLow x xLow block at x = yHigh, region 5 a yHigh x xHigh block at y =
        // xLow, region 14 a yHigh x xLow block at the origin; with the example numbers, 136 x 156
        // at (137, 0), 137 x 155 at (0, 156) and 137 x 156 at (0, 0). Each call also quarters its
        // block into regions 6 to 9, 10 to 13 and 15 to 18.
        liftRegions(context, 4, 6, yLow, xLow, yHigh, 0, 0);
        liftRegions(context, 5, 10, yHigh, xHigh, 0, xLow, 0);

        liftRegions(context, 14, 15, yHigh, xLow, 0, 0, 0);

        // region 19: the rounded-up top-left quarter of region 15, at the origin
        context.regions[19].offsetX = 0;
        context.regions[19].offsetY = 0;
        // Rounds up, so the example's region 15 of 69 x 78 gives region 19 a size of 35 x 39.
        context.regions[19].regionWidth = (context.regions[15].regionWidth % 2 == 0) ?
                context.regions[15].regionWidth / 2
                : (context.regions[15].regionWidth + 1) / 2;
        context.regions[19].regionHeight = (context.regions[15].regionHeight % 2 == 0) ?
                context.regions[15].regionHeight / 2
                : (context.regions[15].regionHeight + 1) / 2;
    }

    /**
     * Stores a block as region {@code subband} and splits it into the regions
     * {@code subband1} to {@code subband1 + 2}; the fourth region
     * {@code subband1 + 3} is only filled when {@code skipX} is 0.
     */
    strictfp static void liftRegions(DecoderContext context, int subband, int subband1, int blockWidth, int blockHeight, int offsetX, int offsetY, int skipX) {
        // These hold size % 2, so 0 means even and 1 odd.
        int isWidthEven = blockWidth % 2;
        int isHeightEven = blockHeight % 2;
        Region[] region = context.regions;
        // Region subband records the whole block; subband1 is its top-left quarter, subband1 + 1
        // top-right, subband1 + 2 bottom-left and subband1 + 3 bottom-right.
        region[subband].offsetX = offsetX;
        region[subband].offsetY = offsetY;
        region[subband].regionWidth = blockWidth;
        region[subband].regionHeight = blockHeight;

        region[subband1].offsetX = offsetX;
        region[subband1 + 2].offsetX = offsetX;

        region[subband1].offsetY = offsetY;
        region[subband1 + 1].offsetY = offsetY;

        // Width
        if (isWidthEven == 0) {
            region[subband1].regionWidth = blockWidth / 2;
            region[subband1 + 1].regionWidth = region[subband1].regionWidth;
        } else {
            // An odd width gives the left quarter the extra column, except for subband 4 where the
            // right one gets it: a width of 137 splits 68 and 69 there, 69 and 68 elsewhere.
            if (subband == 4) {
                region[subband1].regionWidth = (blockWidth - 1) / 2;
                region[subband1 + 1].regionWidth = region[subband1].regionWidth + 1;
            } else {
                region[subband1].regionWidth = (blockWidth + 1) / 2;
                region[subband1 + 1].regionWidth = region[subband1].regionWidth - 1;
            }
        }

        // The right quarter's offset depends on the left width, so it can only be set after the
        // branch above.
        region[subband1 + 1].offsetX = region[subband1].regionWidth + offsetX;

        // The first split passes skipX = 1, so index 4 is not given a bottom-right quarter here;
        // region 4 is laid out by its own call afterwards.
        if (skipX == 0) {
            region[subband1 + 3].regionWidth = region[subband1 + 1].regionWidth;
            region[subband1 + 3].offsetX = region[subband1 + 1].offsetX;
        }

        region[subband1 + 2].regionWidth = region[subband1].regionWidth;

        // Height
        if (isHeightEven == 0) {
            region[subband1].regionHeight = blockHeight / 2;
            region[subband1 + 2].regionHeight = region[subband1].regionHeight;
        } else {
            // An odd height gives the top quarter the extra row, except for subband 5 where the
            // bottom one gets it: a height of 155 splits 77 and 78 there, 78 and 77 elsewhere.
            if (subband == 5) {
                region[subband1].regionHeight = (blockHeight - 1) / 2;
                region[subband1 + 2].regionHeight = region[subband1].regionHeight + 1;
            } else {
                region[subband1].regionHeight = (blockHeight + 1) / 2;
                region[subband1 + 2].regionHeight = region[subband1].regionHeight - 1;
            }
        }

        region[subband1 + 2].offsetY = region[subband1].regionHeight + offsetY;

        if (skipX == 0) {
            region[subband1 + 3].regionHeight = region[subband1 + 2].regionHeight;
            region[subband1 + 3].offsetY = region[subband1 + 2].offsetY;
        }

        // The top-right height copies the top-left one, which is only known once the height branch
        // has run.
        region[subband1 + 1].regionHeight = region[subband1].regionHeight;
    }

    /**
     * Updates the node list for a sub-portion of
     * the subband decomposition.
     */
    strictfp static void liftNodes(DecoderContext context, int nodeIndex, int rectWidth, int rectHeight, int offsetX, int offsetY) {
        // Same quarter split as liftRegions without its special cases: on an odd size the left
        // column and top row get the extra pixel, so a 35 x 39 rectangle gives widths 18 and 17
        // and heights 20 and 19.
        int isWidthEven = rectWidth % 2;
        int isHeightEven = rectHeight % 2;
        Node[] node = context.nodes;
        node[nodeIndex].startX = offsetX;
        node[nodeIndex + 2].startX = offsetX;

        node[nodeIndex].startY = offsetY;
        node[nodeIndex + 1].startY = offsetY;

        // Width
        if (isWidthEven == 0) {
            node[nodeIndex].lengthX = rectWidth / 2;
            node[nodeIndex + 1].lengthX = node[nodeIndex].lengthX;
            node[nodeIndex + 2].lengthX = node[nodeIndex].lengthX;
            node[nodeIndex + 3].lengthX = node[nodeIndex].lengthX;
        } else {
            node[nodeIndex].lengthX = (rectWidth + 1) / 2;
            node[nodeIndex + 1].lengthX = node[nodeIndex].lengthX - 1;
            node[nodeIndex + 2].lengthX = node[nodeIndex].lengthX;
            node[nodeIndex + 3].lengthX = node[nodeIndex + 1].lengthX;
        }

        node[nodeIndex + 1].startX = offsetX + node[nodeIndex].lengthX;
        node[nodeIndex + 3].startX = node[nodeIndex + 1].startX;

        // Height
        if (isHeightEven == 0) {
            node[nodeIndex].lengthY = rectHeight / 2;
            node[nodeIndex + 1].lengthY = node[nodeIndex].lengthY;
            node[nodeIndex + 2].lengthY = node[nodeIndex].lengthY;
            node[nodeIndex + 3].lengthY = node[nodeIndex].lengthY;
        } else {
            node[nodeIndex].lengthY = (rectHeight + 1) / 2;
            node[nodeIndex + 1].lengthY = node[nodeIndex].lengthY;
            node[nodeIndex + 2].lengthY = node[nodeIndex].lengthY - 1;
            node[nodeIndex + 3].lengthY = node[nodeIndex + 2].lengthY;
        }

        node[nodeIndex + 2].startY = offsetY + node[nodeIndex].lengthY;
        node[nodeIndex + 3].startY = node[nodeIndex + 2].startY;
    }

    /**
     * Splits a rectangle into sixteen nodes starting at {@code nodeIndex}:
     * four quarters, each of them split again into four.
     */
    strictfp static void liftNodeBlock(DecoderContext context, int nodeIndex, int rectWidth, int rectHeight, int offsetX, int offsetY, int initFlag, int skipAlternate) {
        int lowWidth, lowHeight, highWidth, highHeight;
        Node[] node = context.nodes;

        // Split each dimension into a low and a high part; for an odd size
        // the flags decide which part gets the extra pixel.
        int isWidthEven = rectWidth % 2;
        int isHeightEven = rectHeight % 2;
        if (isWidthEven == 0) {
            lowWidth = rectWidth / 2;
            highWidth = rectWidth / 2;
        } else {
            // Worked for a 137 x 156 rectangle with both flags 0: lowWidth 69, highWidth 68, and
            // both heights 78. With skipAlternate set the widths would be 68 and 69 instead.
            if (skipAlternate != 0) {
                highWidth = (rectWidth + 1) / 2;
                lowWidth = highWidth - 1;
            } else {
                lowWidth = (rectWidth + 1) / 2;
                highWidth = lowWidth - 1;
            }
        }

        if (isHeightEven == 0) {
            lowHeight = rectHeight / 2;
            highHeight = rectHeight / 2;
        } else {
            if (initFlag != 0) {
                highHeight = (rectHeight + 1) / 2;
                lowHeight = highHeight - 1;
            } else {
                lowHeight = (rectHeight + 1) / 2;
                highHeight = lowHeight - 1;
            }
        }
        // As above, 0 means even; these decide how each half is split a second time.
        int isLOWWidthEven = lowWidth % 2;
        int isHIGWidthEven = highWidth % 2;
        int isLowHeightEven = lowHeight % 2;
        int isHigHeightEven = highHeight % 2;

        // KEY:
        //   LLx -> Low-Low subband x
        //   LHx -> Low-High subband x
        //   HLx -> High-Low subband x
        //   HHx -> High-High subband x

        // **************
        // LL subnodes
        // **************
        node[nodeIndex].startX = offsetX;
        // The LL quarter follows the liftNodes rule, extra pixel to the left and top: in the
        // example lowWidth 69 gives widths 35 and 34, so node + 1 starts at x = 35, and lowHeight
        // 78 gives 39 and 39.
        node[nodeIndex + 2].startX = offsetX;
        node[nodeIndex].startY = offsetY;
        node[nodeIndex + 1].startY = offsetY;

        // Width
        if (isLOWWidthEven == 0) {
            node[nodeIndex].lengthX = lowWidth / 2;
            node[nodeIndex + 1].lengthX = node[nodeIndex].lengthX;
            node[nodeIndex + 2].lengthX = node[nodeIndex].lengthX;
            node[nodeIndex + 3].lengthX = node[nodeIndex].lengthX;
        } else {
            node[nodeIndex].lengthX = (lowWidth + 1) / 2;
            node[nodeIndex + 1].lengthX = node[nodeIndex].lengthX - 1;
            node[nodeIndex + 2].lengthX = node[nodeIndex].lengthX;
            node[nodeIndex + 3].lengthX = node[nodeIndex + 1].lengthX;
        }

        node[nodeIndex + 1].startX = offsetX + node[nodeIndex].lengthX;
        node[nodeIndex + 3].startX = node[nodeIndex + 1].startX;

        // Height
        if (isLowHeightEven == 0) {
            node[nodeIndex].lengthY = lowHeight / 2;
            node[nodeIndex + 1].lengthY = node[nodeIndex].lengthY;
            node[nodeIndex + 2].lengthY = node[nodeIndex].lengthY;
            node[nodeIndex + 3].lengthY = node[nodeIndex].lengthY;
        } else {
            node[nodeIndex].lengthY = (lowHeight + 1) / 2;
            node[nodeIndex + 1].lengthY = node[nodeIndex].lengthY;
            node[nodeIndex + 2].lengthY = node[nodeIndex].lengthY - 1;
            node[nodeIndex + 3].lengthY = node[nodeIndex + 2].lengthY;
        }

        node[nodeIndex + 2].startY = offsetY + node[nodeIndex].lengthY;
        node[nodeIndex + 3].startY = node[nodeIndex + 2].startY;

        // **************
        // LH subnodes
        // **************

        // Position
        node[nodeIndex + 4].startX = offsetX + lowWidth;
        // LH sits right of the low half at x = offsetX + lowWidth (69 in the example) and reuses
        // the LL rows' y and heights, so both quarters line up row for row; only its columns come
        // from highWidth.
        node[nodeIndex + 6].startX = node[nodeIndex + 4].startX;
        node[nodeIndex + 4].startY = offsetY;  // same as LL
        node[nodeIndex + 5].startY = offsetY;
        node[nodeIndex + 6].startY = node[nodeIndex + 2].startY;  // same as LL
        node[nodeIndex + 7].startY = node[nodeIndex + 2].startY;

        // Height
        node[nodeIndex + 4].lengthY = node[nodeIndex].lengthY;
        node[nodeIndex + 5].lengthY = node[nodeIndex].lengthY;
        node[nodeIndex + 6].lengthY = node[nodeIndex + 2].lengthY;
        node[nodeIndex + 7].lengthY = node[nodeIndex + 2].lengthY;

        // Width
        if (isHIGWidthEven == 0) {
            node[nodeIndex + 4].lengthX = highWidth / 2;
            node[nodeIndex + 5].lengthX = node[nodeIndex + 4].lengthX;
            node[nodeIndex + 6].lengthX = node[nodeIndex + 4].lengthX;
            node[nodeIndex + 7].lengthX = node[nodeIndex + 4].lengthX;
        } else {
            // Unlike the LL split, an odd highWidth gives the extra column to the right node + 5:
            // 69 gives 34 for node + 4 and 35 for node + 5.
            node[nodeIndex + 5].lengthX = (highWidth + 1) / 2;
            node[nodeIndex + 4].lengthX = node[nodeIndex + 5].lengthX - 1;
            node[nodeIndex + 6].lengthX = node[nodeIndex + 4].lengthX;
            node[nodeIndex + 7].lengthX = node[nodeIndex + 5].lengthX;
        }

        node[nodeIndex + 5].startX = node[nodeIndex + 4].startX + node[nodeIndex + 4].lengthX;
        node[nodeIndex + 7].startX = node[nodeIndex + 5].startX;

        // **************
        // HL subnodes
        // **************

        // Position
        node[nodeIndex + 8].startX = offsetX;  // same as LL
        // HL starts below the low half at y = offsetY + lowHeight and reuses the LL columns' x and
        // widths.
        node[nodeIndex + 9].startX = node[nodeIndex + 1].startX;
        node[nodeIndex + 10].startX = offsetX;  // same as LL
        node[nodeIndex + 11].startX = node[nodeIndex + 1].startX;
        node[nodeIndex + 8].startY = offsetY + lowHeight;
        node[nodeIndex + 9].startY = node[nodeIndex + 8].startY;

        // Width
        node[nodeIndex + 8].lengthX = node[nodeIndex].lengthX;
        node[nodeIndex + 9].lengthX = node[nodeIndex + 1].lengthX;
        node[nodeIndex + 10].lengthX = node[nodeIndex].lengthX;
        node[nodeIndex + 11].lengthX = node[nodeIndex + 1].lengthX;

        // Height
        if (isHigHeightEven == 0) {
            node[nodeIndex + 8].lengthY = highHeight / 2;
            node[nodeIndex + 9].lengthY = node[nodeIndex + 8].lengthY;
            node[nodeIndex + 10].lengthY = node[nodeIndex + 8].lengthY;
            node[nodeIndex + 11].lengthY = node[nodeIndex + 8].lengthY;
        } else {
            // An odd highHeight gives the extra row to the lower nodes + 10 and + 11: 79 gives 39
            // above and 40 below.
            node[nodeIndex + 10].lengthY = (highHeight + 1) / 2;
            node[nodeIndex + 11].lengthY = node[nodeIndex + 10].lengthY;
            node[nodeIndex + 8].lengthY = node[nodeIndex + 10].lengthY - 1;
            node[nodeIndex + 9].lengthY = node[nodeIndex + 8].lengthY;
        }

        // The lower HL nodes start after the upper ones' height, which is only set in the branch
        // above.
        node[nodeIndex + 10].startY = node[nodeIndex + 8].startY + node[nodeIndex + 8].lengthY;
        node[nodeIndex + 11].startY = node[nodeIndex + 10].startY;

        // **************
        // HH subnodes
        // **************

        // Position
        node[nodeIndex + 12].startX = node[nodeIndex + 4].startX;  // same as LH
        // HH combines the LH columns with the HL rows, so it reads values that only exist once the
        // LH and HL steps have run.
        node[nodeIndex + 13].startX = node[nodeIndex + 5].startX;
        node[nodeIndex + 14].startX = node[nodeIndex + 4].startX;  // same as LH
        node[nodeIndex + 15].startX = node[nodeIndex + 5].startX;
        node[nodeIndex + 12].startY = node[nodeIndex + 8].startY;  // same as HL
        node[nodeIndex + 13].startY = node[nodeIndex + 8].startY;
        node[nodeIndex + 14].startY = node[nodeIndex + 10].startY;
        node[nodeIndex + 15].startY = node[nodeIndex + 10].startY;

        // Width
        node[nodeIndex + 12].lengthX = node[nodeIndex + 4].lengthX;
        node[nodeIndex + 13].lengthX = node[nodeIndex + 5].lengthX;
        node[nodeIndex + 14].lengthX = node[nodeIndex + 4].lengthX;
        node[nodeIndex + 15].lengthX = node[nodeIndex + 5].lengthX;

        // Height
        node[nodeIndex + 12].lengthY = node[nodeIndex + 8].lengthY;  // same as HL
        node[nodeIndex + 13].lengthY = node[nodeIndex + 8].lengthY;
        node[nodeIndex + 14].lengthY = node[nodeIndex + 10].lengthY;
        node[nodeIndex + 15].lengthY = node[nodeIndex + 10].lengthY;
    }
}
