import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private int cacheId = -1;
    private static short[][] cacheKeys;
    private static int[] cacheCursor;
    private static int[] cacheSizes;
    private static Sprite[][] cacheOwners;
    private static int savedPage;
    static int textWidth;
    static int textHeight;
    private int spaceWidth;
    private int ascent;
    private int topOffset;
    private boolean bold;
    private boolean underlined;
    private short[][] glyphMap;
    private short glyphMapCount;
    private static short[] wrapBuffer;
    private static int measuring;
    private static int textEnd = -1;
    private static int textStart = -1;
    private static int textLimit = -1;
    private int flags;
    private static int[] pixelBuffer;
    int frameCount;
    private short[] originX;
    private short[] originY;
    private short[] frameWidth;
    private short[] frameHeight;
    private short[] primitiveCoords;
    private short[] primitiveIndex;
    private byte[] pieceCounts;
    private short[] frameFirstPiece;
    private byte[] frameBounds;
    private short[] frameBoundsWide;
    private byte[] boxData;
    private short[] boxDataWide;
    private short[] boxStarts;
    private byte[] pieceIds;
    private short[] pieceOffsetX;
    private short[] pieceOffsetY;
    private byte[] pieceFlags;
    byte[] sequenceLengths;
    private short[] sequenceTileStart;
    private byte[] tileIndices;
    private byte[] tileTimes;
    private byte[] tileOffsetX;
    private byte[] tileOffsetY;
    private byte[] tileAttrs;
    private byte[] pixelData;
    private short[] dataOffsets;
    private int currentPalette;
    private int[][] palettes;
    private int paletteCount;
    private short compression;
    private int bitMask;
    private int bitShift;
    Image[][] imageCache;
    private boolean hasAlpha;
    private int paletteSize;
    private static int[] rotateMap = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
    private static int[] flipXMap = new int[]{1, 0, 3, 2, 6, 7, 4, 5};
    private static int[] flipYMap = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
    private static int[] rotate90Map = new int[]{4, 5, 6, 7, 3, 2, 1, 0};
    private static int minX;
    private static int minY;
    private static int maxX;
    private static int maxY;
    private static int[] scratch = new int[4];
    private static boolean gcEnabled = true;
    private byte[] frameTypes;
    int[] frameColors;
    static GlyphRenderer glyphs;

    final void load(byte[] data, int dataLen) {
        if (data == null) {
            return;
        }
        if (Sprite.gcEnabled) {
            System.gc();
        }
        this.flags = (data[2] & 255) + ((data[3] & 255) << 8) + ((data[4] & 255) << 16) + ((data[5] & 255) << 24);
        int pos = 6;
        this.frameCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
        if (this.frameCount > 0) {
            if ((this.flags & 32) != 0) {
                this.originX = new short[this.frameCount];
                this.originY = new short[this.frameCount];
            }
            this.frameWidth = new short[this.frameCount];
            this.frameHeight = new short[this.frameCount];
            int primitiveFrames = 0;
            int primitiveTotal = 0;
            short[][] primitives = null;
            this.frameTypes = new byte[this.frameCount];
            this.frameColors = new int[this.frameCount];
            // these carry over to the next frame when its type byte is not recognised
            boolean useColor = false;
            boolean useOrigin = false;
            boolean useSize = false;
            for (int i = 0; i < this.frameCount; ++i) {
                boolean useArc = false;
                boolean useTriangle = false;
                int type = data[pos] & 255;
                if (type == 0) {
                    ++pos;
                    this.frameTypes[i] = 0;
                    useColor = false;
                    useOrigin = true;
                    useSize = true;
                } else if (type == 255) {
                    ++pos;
                    this.frameTypes[i] = 1;
                    useColor = true;
                    useOrigin = false;
                    useSize = true;
                } else if (type == 254) {
                    ++pos;
                    this.frameTypes[i] = 2;
                    useColor = true;
                    useOrigin = false;
                    useSize = true;
                } else if (type == 253) {
                    ++pos;
                    this.frameTypes[i] = 5;
                    useColor = false;
                    useOrigin = false;
                    useSize = true;
                } else if (type == 252) {
                    ++pos;
                    this.frameTypes[i] = 3;
                    useColor = true;
                    useOrigin = false;
                    useSize = true;
                    useArc = true;
                } else if (type == 251) {
                    ++pos;
                    this.frameTypes[i] = 4;
                    useColor = true;
                    useOrigin = false;
                    useSize = true;
                    useArc = true;
                } else if (type == 250) {
                    ++pos;
                    this.frameTypes[i] = 6;
                    useColor = true;
                    useOrigin = false;
                    useSize = false;
                    useTriangle = true;
                } else if (type == 249) {
                    ++pos;
                    this.frameTypes[i] = 7;
                    useColor = true;
                    useOrigin = false;
                    useSize = false;
                    useTriangle = true;
                }
                if (useColor) {
                    this.frameColors[i] = (data[pos++] & 255) + ((data[pos++] & 255) << 8)
                            + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
                }
                if (useOrigin && (this.flags & 32) != 0) {
                    this.originX[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    this.originY[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                }
                if (useSize) {
                    if ((this.flags & 16) == 0) {
                        this.frameWidth[i] = (short)(data[pos++] & 255);
                        this.frameHeight[i] = (short)(data[pos++] & 255);
                    } else {
                        this.frameWidth[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        this.frameHeight[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    }
                }
                if (useArc) {
                    if (primitives == null) {
                        primitives = new short[this.frameCount][];
                    }
                    short[] arc = new short[2];
                    arc[0] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    arc[1] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    primitives[i] = arc;
                    ++primitiveFrames;
                    primitiveTotal += 2;
                }
                if (useTriangle) {
                    if (primitives == null) {
                        primitives = new short[this.frameCount][];
                    }
                    short[] triangle = new short[4];
                    triangle[0] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    triangle[1] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    triangle[2] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    triangle[3] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    primitives[i] = triangle;
                    ++primitiveFrames;
                    primitiveTotal += 4;
                }
            }
            if (primitiveFrames > 0) {
                this.primitiveCoords = new short[primitiveTotal];
                this.primitiveIndex = new short[primitiveFrames << 1];
                int slot = 0;
                short coordPos = 0;
                for (short i = 0; i < this.frameCount; ++i) {
                    int m;
                    if (this.frameTypes[i] != 3 && this.frameTypes[i] != 4) {
                        if (this.frameTypes[i] != 6 && this.frameTypes[i] != 7) {
                            m = -1;
                        } else {
                            m = 4;
                        }
                    } else {
                        m = 2;
                    }
                    if (m > 0) {
                        this.primitiveIndex[slot << 1] = i;
                        this.primitiveIndex[(slot << 1) + 1] = coordPos;
                        for (int j = 0; j < m; ++j) {
                            this.primitiveCoords[coordPos] = primitives[i][j];
                            ++coordPos;
                        }
                        primitives[i] = null;
                        ++slot;
                    }
                }
            }
        }
        short pieceTotal = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
        if (pieceTotal > 0) {
            this.pieceIds = new byte[pieceTotal];
            this.pieceOffsetX = new short[pieceTotal];
            this.pieceOffsetY = new short[pieceTotal];
            this.pieceFlags = new byte[pieceTotal];
            for (int i = 0; i < pieceTotal; ++i) {
                this.pieceIds[i] = data[pos++];
                if ((this.flags & 1024) == 0) {
                    this.pieceOffsetX[i] = (short)data[pos++];
                    this.pieceOffsetY[i] = (short)data[pos++];
                } else {
                    this.pieceOffsetX[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    this.pieceOffsetY[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                }
                this.pieceFlags[i] = data[pos++];
            }
        }
        if ((this.flags & 32768) != 0) {
            short boxTotal = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if ((this.flags & 1024) == 0) {
                this.boxData = new byte[boxTotal << 2];
                System.arraycopy(data, pos, this.boxData, 0, boxTotal << 2);
                pos += boxTotal << 2;
            } else {
                this.boxDataWide = new short[boxTotal << 2];
                int boxLength = boxTotal << 2;
                for (int i = 0; i < boxLength; ++i) {
                    this.boxDataWide[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                }
            }
        }
        short frameTotal = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
        if (frameTotal > 0) {
            this.pieceCounts = new byte[frameTotal];
            this.frameFirstPiece = new short[frameTotal];
            if ((this.flags & 32768) != 0) {
                this.boxStarts = new short[frameTotal + 1];
            }
            short boxIndex = 0;
            for (int i = 0; i < frameTotal; ++i) {
                this.pieceCounts[i] = data[pos++];
                ++pos;
                this.frameFirstPiece[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                if ((this.flags & 32768) != 0) {
                    this.boxStarts[i] = boxIndex;
                    boxIndex += data[pos++];
                }
            }
            if ((this.flags & 32768) != 0) {
                this.boxStarts[this.boxStarts.length - 1] = boxIndex;
            }
            if ((this.flags & 4096) == 0) {
                int boundsLength = frameTotal << 2;
                if ((this.flags & 1024) == 0) {
                    this.frameBounds = new byte[boundsLength];
                    for (int i = 0; i < boundsLength; ++i) {
                        this.frameBounds[i] = data[pos++];
                    }
                } else {
                    this.frameBoundsWide = new short[boundsLength];
                    for (int i = 0; i < boundsLength; ++i) {
                        this.frameBoundsWide[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                    }
                }
            }
        }
        short tileTotal = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
        if (tileTotal > 0) {
            this.tileIndices = new byte[tileTotal];
            this.tileTimes = new byte[tileTotal];
            this.tileOffsetX = new byte[tileTotal];
            this.tileOffsetY = new byte[tileTotal];
            this.tileAttrs = new byte[tileTotal];
            for (int i = 0; i < tileTotal; ++i) {
                this.tileIndices[i] = data[pos++];
                this.tileTimes[i] = data[pos++];
                this.tileOffsetX[i] = data[pos++];
                this.tileOffsetY[i] = data[pos++];
                this.tileAttrs[i] = data[pos++];
            }
        }
        short sequenceTotal = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
        if (sequenceTotal > 0) {
            this.sequenceLengths = new byte[sequenceTotal];
            this.sequenceTileStart = new short[sequenceTotal];
            for (int i = 0; i < sequenceTotal; ++i) {
                this.sequenceLengths[i] = data[pos++];
                ++pos;
                this.sequenceTileStart[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            }
        }
        if (this.frameCount <= 0) {
            if (Sprite.gcEnabled) {
                System.gc();
            }
            return;
        }
        try {
            if ((this.flags & 16777216) != 0 && pos < data.length) {
                short paletteFormat = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                this.paletteCount = data[pos++] & 255;
                this.paletteSize = data[pos++] & 255;
                if (this.paletteSize == 0) {
                    this.paletteSize = 256;
                }
                if (this.palettes == null) {
                    this.palettes = new int[16][];
                }
                for (int i = 0; i < this.paletteCount; ++i) {
                    this.palettes[i] = new int[this.paletteSize];
                    if (paletteFormat != 21781) continue;
                    for (int m = 0; m < this.paletteSize; ++m) {
                        short c = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        int alpha = -16777216;
                        if ((c & 32768) != 32768) {
                            alpha = 0;
                            this.hasAlpha = true;
                        }
                        int color = alpha | (c & 31744) << 9 | (c & 992) << 6 | (c & 31) << 3;
                        if (color == 16253176) {
                            color = 16711935;
                        }
                        this.palettes[i][m] = color;
                    }
                }
                this.compression = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                if (this.compression == -23978) {
                    this.hasAlpha = true;
                }
                if (this.compression == 25840 || this.compression == -22976) {
                    int m = this.paletteSize - 1;
                    this.bitMask = 1;
                    this.bitShift = 0;
                    while (m != 0) {
                        m >>= 1;
                        this.bitMask <<= 1;
                        ++this.bitShift;
                    }
                    --this.bitMask;
                }
                if (this.frameCount > 0) {
                    this.dataOffsets = new short[this.frameCount];
                    int total = 0;
                    int sizesStart = pos;
                    for (int m = 0; m < this.frameCount; ++m) {
                        int size;
                        if ((this.flags & 128) != 0) {
                            size = (data[pos++] & 255) + ((data[pos++] & 255) << 8)
                                    + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
                        } else {
                            size = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        }
                        this.dataOffsets[m] = (short)total;
                        total += size;
                        pos += size;
                    }
                    int copyPos = sizesStart;
                    this.pixelData = new byte[total];
                    for (int m = 0; m < this.frameCount; ++m) {
                        int size;
                        if ((this.flags & 128) != 0) {
                            size = (data[copyPos++] & 255) + ((data[copyPos++] & 255) << 8)
                                    + ((data[copyPos++] & 255) << 16) + ((data[copyPos++] & 255) << 24);
                        } else {
                            size = (short)((data[copyPos++] & 255) + ((data[copyPos++] & 255) << 8));
                        }
                        System.arraycopy(data, copyPos, this.pixelData, this.getDataOffset(m), size);
                        copyPos += size;
                    }
                }
            }
            if ((this.flags & 4096) != 0 && this.pieceCounts != null) {
                int n = 0;
                int length = this.pieceCounts.length;
                if ((this.flags & 1024) == 0) {
                    this.frameBounds = new byte[length << 2];
                    for (int i = 0; i < length; ++i) {
                        this.measureFrameBounds(scratch, i, 0, 0, 0);
                        this.frameBounds[n++] = (byte)scratch[0];
                        this.frameBounds[n++] = (byte)scratch[1];
                        this.frameBounds[n++] = (byte)(scratch[2] - scratch[0]);
                        this.frameBounds[n++] = (byte)(scratch[3] - scratch[1]);
                    }
                } else {
                    this.frameBoundsWide = new short[length << 2];
                    for (int i = 0; i < length; ++i) {
                        this.measureFrameBounds(scratch, i, 0, 0, 0);
                        this.frameBoundsWide[n++] = (short)scratch[0];
                        this.frameBoundsWide[n++] = (short)scratch[1];
                        this.frameBoundsWide[n++] = (short)(scratch[2] - scratch[0]);
                        this.frameBoundsWide[n++] = (short)(scratch[3] - scratch[1]);
                    }
                }
            }
            if (Sprite.gcEnabled) {
                System.gc();
            }
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    final void clearData() {
        this.pixelData = null;
        this.palettes = null;
        this.dataOffsets = null;
        if (Sprite.gcEnabled) {
            System.gc();
        }
    }

    final int getTileTime(int sequence, int index) {
        return this.tileTimes[(this.sequenceTileStart[sequence] + index)] & 255;
    }

    final int getTileTransform(int sequence, int index) {
        return this.tileAttrs[(this.sequenceTileStart[sequence] + index)] & 15;
    }

    final int getSequenceLength(int index) {
        return this.sequenceLengths[index] & 255;
    }

    private int getPieceCount(int frame) {
        return this.pieceCounts[frame] & 255;
    }

    private int getFrameWidth(int index) {
        return this.frameWidth[index] & 65535;
    }

    private int getFrameHeight(int index) {
        return this.frameHeight[index] & 65535;
    }

    final int getTileOffsetX(int sequence, int index) {
        int tileIndex = this.sequenceTileStart[sequence] + index;
        return this.tileOffsetX[tileIndex];
    }

    final int getTileOffsetY(int sequence, int index) {
        int tileIndex = this.sequenceTileStart[sequence] + index;
        return this.tileOffsetY[tileIndex];
    }

    final int getBoundsWidth(int frame) {
        if ((this.flags & 1024) == 0) {
            return this.frameBounds[(frame << 2) + 2] & 255;
        }
        return this.frameBoundsWide[(frame << 2) + 2] & 65535;
    }

    final int getBoundsHeight(int frame) {
        if ((this.flags & 1024) == 0) {
            return this.frameBounds[(frame << 2) + 3] & 255;
        }
        return this.frameBoundsWide[(frame << 2) + 3] & 65535;
    }

    final int getPieceOffsetX(int frame, int piece) {
        int pieceIndex = this.frameFirstPiece[frame] + piece;
        return this.pieceOffsetX[pieceIndex];
    }

    final int getPieceOffsetY(int frame, int piece) {
        int pieceIndex = this.frameFirstPiece[frame] + piece;
        return this.pieceOffsetY[pieceIndex];
    }

    final int getPieceWidth(int frame) {
        return this.getFrameWidth(this.pieceIds[this.frameFirstPiece[frame]] & 255);
    }

    final int getPieceHeight(int frame) {
        return this.getFrameHeight(this.pieceIds[this.frameFirstPiece[frame]] & 255);
    }

    final int getTileFrame(int sequence, int index) {
        int tileIndex = this.sequenceTileStart[sequence] + index;
        return (this.tileIndices[tileIndex] & 255) | (this.tileAttrs[tileIndex] & 192) << 2;
    }

    final void measureBounds(int[] out, int sequence, int index, int x, int y, int transform) {
        Sprite.minX = Integer.MAX_VALUE;
        Sprite.minY = Integer.MAX_VALUE;
        Sprite.maxX = Integer.MIN_VALUE;
        Sprite.maxY = Integer.MIN_VALUE;
        Sprite.measuring = 1;
        this.drawSequenceFrame(null, sequence, index, x, y, transform, 0, 0);
        Sprite.measuring = 0;
        out[0] = Sprite.minX;
        out[1] = Sprite.minY;
        out[2] = Sprite.maxX;
        out[3] = Sprite.maxY;
    }

    final void measureFrameBounds(int[] out, int frame, int x, int y, int transform) {
        Sprite.minX = Integer.MAX_VALUE;
        Sprite.minY = Integer.MAX_VALUE;
        Sprite.maxX = Integer.MIN_VALUE;
        Sprite.maxY = Integer.MIN_VALUE;
        Sprite.measuring = 1;
        this.drawFrame(null, frame, x, y, transform, 0, 0);
        Sprite.measuring = 0;
        out[0] = Sprite.minX;
        out[1] = Sprite.minY;
        out[2] = Sprite.maxX;
        out[3] = Sprite.maxY;
    }

    final int getFrameCount() {
        if (this.pieceCounts == null) {
            return 0;
        }
        return this.pieceCounts.length;
    }

    private int getDataOffset(int index) {
        return this.dataOffsets[index] & 65535;
    }

    public final int[] getAnchorPoints(int frame) {
        int pieceCount = this.getPieceCount(frame);
        int pointCount = 0;
        for (int p = 0; p < pieceCount; ++p) {
            int pieceIndex = this.frameFirstPiece[frame] + p;
            int flags = this.pieceFlags[pieceIndex] & 255;
            int tile = (this.pieceIds[pieceIndex] & 255) | (flags & 192) << 2;
            if ((flags & 16) != 0 || this.frameTypes[tile] != 5) continue;
            ++pointCount;
        }
        if (pointCount > 0) {
            int[] coords = new int[pointCount << 1];
            int index = 0;
            int count = this.getPieceCount(frame);
            for (int p = 0; p < count; ++p) {
                int pieceIndex = this.frameFirstPiece[frame] + p;
                int flags = this.pieceFlags[pieceIndex] & 255;
                int tile = (this.pieceIds[pieceIndex] & 255) | (flags & 192) << 2;
                if ((flags & 16) != 0 || this.frameTypes[tile] != 5) continue;
                coords[index] = this.getPieceOffsetX(frame, p);
                coords[index + 1] = this.getPieceOffsetY(frame, p);
                index += 2;
            }
            return coords;
        }
        return null;
    }

    final int getBoxCount(int frame) {
        if (this.boxStarts != null) {
            return this.boxStarts[frame + 1] - this.boxStarts[frame];
        }
        return 0;
    }

    final void getBoxRect(int frame, int index, int[] out, int transform) {
        if (this.boxStarts != null && out != null) {
            int start = this.boxStarts[frame];
            int count = this.boxStarts[frame + 1] - start;
            if (count <= 0 || index >= count) {
                out[0] = 0;
                out[1] = 0;
                out[2] = 0;
                out[3] = 0;
                return;
            }
            int i = start + index << 2;
            if ((this.flags & 1024) == 0) {
                if (this.boxData != null) {
                    out[0] = this.boxData[i];
                    out[1] = this.boxData[i + 1];
                    out[2] = this.boxData[i + 2] & 255;
                    out[3] = this.boxData[i + 3] & 255;
                }
            } else if (this.boxDataWide != null) {
                out[0] = this.boxDataWide[i];
                out[1] = this.boxDataWide[i + 1];
                out[2] = this.boxDataWide[i + 2] & 65535;
                out[3] = this.boxDataWide[i + 3] & 65535;
            }
            if ((transform & 1) != 0) {
                out[0] = -out[0] - out[2];
            }
            if ((transform & 2) != 0) {
                out[1] = -out[1] - out[3];
            }
        }
    }

    final void getTileBounds(int sequence, int index, int ignored, int[] out, int transform) {
        int tileIndex = this.sequenceTileStart[sequence] + index;
        int tile = (this.tileIndices[tileIndex] & 255) | (this.tileAttrs[tileIndex] & 192) << 2;
        int flags = this.tileAttrs[tileIndex] & 15;
        this.getBoxRect(tile, 0, out, transform ^ flags);
    }

    final void drawSequenceFrame(Graphics g, int sequence, int index, int x, int y, int transform,
                                int reservedA, int reservedB) {
        int tileIndex = this.sequenceTileStart[sequence] + index;
        int tile = this.tileIndices[tileIndex] & 255 | (this.tileAttrs[tileIndex] & 192) << 2;
        int offsetX = this.tileOffsetX[tileIndex];
        int offsetY = this.tileOffsetY[tileIndex];
        int flags = this.tileAttrs[tileIndex] & 15;
        if ((transform & 1) != 0) {
            flags = Sprite.flipXMap[flags & 7] | flags & -8;
            offsetX = -offsetX;
        }
        if ((transform & 2) != 0) {
            flags = Sprite.flipYMap[flags & 7] | flags & -8;
            offsetY = -offsetY;
        }
        if ((transform & 4) != 0) {
            flags = Sprite.rotate90Map[flags & 7] | flags & -8;
            int temp = offsetX;
            offsetX = -offsetY;
            offsetY = temp;
        }
        this.drawFrame(g, tile, x + offsetX, y + offsetY, flags, 0, 0);
    }

    final void drawFrame(Graphics g, int frame, int x, int y, int transform,
                         int reservedA, int reservedB) {
        int count = this.pieceCounts[frame] & 255;
        if (count > 0) {
            for (int p = 0; p < count; ++p) {
                int pieceIndex = this.frameFirstPiece[frame] + p;
                int attrs = this.pieceFlags[pieceIndex] & 255;
                int tile = this.pieceIds[pieceIndex] & 255 | (attrs & 192) << 2;
                int w = 0;
                int h = 0;
                if ((attrs & 16) == 0) {
                    w = this.getFrameWidth(tile);
                    h = this.getFrameHeight(tile);
                }
                int offsetX = this.pieceOffsetX[pieceIndex];
                int offsetY = this.pieceOffsetY[pieceIndex];
                if ((attrs & 4) != 0) {
                    int temp = w;
                    w = h;
                    h = temp;
                }
                if ((transform & 1) != 0) {
                    attrs = Sprite.flipXMap[attrs & 7] | attrs & -8;
                    offsetX = -offsetX - w;
                }
                if ((transform & 2) != 0) {
                    attrs = Sprite.flipYMap[attrs & 7] | attrs & -8;
                    offsetY = -offsetY - h;
                }
                if ((transform & 4) != 0) {
                    attrs = Sprite.rotate90Map[attrs & 7] | attrs & -8;
                    int temp = offsetX;
                    offsetX = -offsetY - h;
                    offsetY = temp;
                }
                int drawX = x + offsetX;
                int drawY = y + offsetY;
                if ((attrs & 16) != 0) {
                    // nested frame reference
                    this.drawFrame(g, tile, drawX, drawY, attrs & 15, reservedA, reservedB);
                } else {
                    this.drawTile(g, tile, drawX, drawY, attrs & 15);
                }
            }
        }
    }

    final void buildPaletteImages(int palette, int reservedA, int lastFrame, int reservedB) {
        if (this.imageCache == null) {
            this.imageCache = new Image[this.paletteCount][];
        }
        if (this.imageCache[palette] == null) {
            this.imageCache[palette] = new Image[this.frameCount];
        }
        if (this.frameCount == 0) {
            return;
        }
        int endFrame = lastFrame == -1 ? this.frameCount - 1 : lastFrame;
        if ((this.flags & 16777224) != 0) {
            int saved = this.currentPalette;
            this.currentPalette = palette;
            if (Sprite.gcEnabled) {
                System.gc();
            }
            for (int i = 0; i <= endFrame; ++i) {
                if (this.frameTypes[i] != 0) continue;
                int sw = this.getFrameWidth(i);
                int sh = this.getFrameHeight(i);
                if (sw > 0 && sh > 0) {
                    int[] pixels = this.decodePixels(i);
                    if (pixels != null) {
                        boolean hasAlpha = false;
                        int len = sw * sh;
                        for (int j = 0; j < len; ++j) {
                            if ((pixels[j] & -16777216) == -16777216) continue;
                            hasAlpha = true;
                            break;
                        }
                        this.imageCache[palette][i] = MathUtil.createImage(pixels, sw, sh, hasAlpha);
                    }
                }
            }
            if (Sprite.gcEnabled) {
                System.gc();
            }
            this.currentPalette = saved;
        }
        if (Sprite.gcEnabled) {
            System.gc();
        }
    }

    private int getPrimitiveIndex(int index) {
        if (this.primitiveIndex != null) {
            for (int i = 0; i < this.primitiveIndex.length; i += 2) {
                if (this.primitiveIndex[i] != index) continue;
                return this.primitiveIndex[i + 1];
            }
        }
        return -1;
    }

    final void drawTile(Graphics g, int frame, int x, int y, int transform) {
        int w = this.getFrameWidth(frame);
        int h = this.getFrameHeight(frame);
        if ((transform & 4) != 0) {
            int temp = w;
            w = h;
            h = temp;
        }
        if (this.frameTypes[frame] != 0 && g != null) {
            g.setColor(this.frameColors[frame]);
            switch (this.frameTypes[frame]) {
                case 1: {
                    g.drawRect(x, y, w - 1, h - 1);
                    break;
                }
                case 2: {
                    if ((this.frameColors[frame] & -16777216) != -16777216 && (this.frameColors[frame] & -16777216) != 0) {
                        MathUtil.setDrawColor(this.frameColors[frame]);
                        MathUtil.fillPattern(g, x, y, w, h);
                    } else {
                        g.fillRect(x, y, w, h);
                    }
                    break;
                }
                case 3:
                case 4: {
                    int idx = this.getPrimitiveIndex(frame);
                    if (idx == -1) break;
                    int start = this.primitiveCoords[idx];
                    int len = this.primitiveCoords[idx + 1];
                    if ((transform & 1) != 0) {
                        start = 90 - start;
                    }
                    if ((transform & 2) != 0) {
                        start = -start;
                        len = -len;
                    }
                    if ((transform & 4) != 0) {
                        start -= 90;
                    }
                    if (this.frameTypes[frame] == 3) {
                        g.drawArc(x, y, w, h, start, len);
                        break;
                    }
                    g.fillArc(x, y, w, h, start, len);
                    break;
                }
                case 6:
                case 7: {
                    int idx = this.getPrimitiveIndex(frame);
                    if (idx == -1) break;
                    short coordX1 = this.primitiveCoords[idx];
                    short coordY1 = this.primitiveCoords[idx + 1];
                    short coordX2 = this.primitiveCoords[idx + 2];
                    short coordY2 = this.primitiveCoords[idx + 3];
                    if (this.frameTypes[frame] == 6) {
                        g.drawLine(x, y, x + coordX1, y + coordY1);
                        g.drawLine(x + coordX1, y + coordY1, x + coordX2, y + coordY2);
                        g.drawLine(x, y, x + coordX2, y + coordY2);
                        break;
                    }
                    g.fillTriangle(x, y, x + coordX1, y + coordY1, x + coordX2, y + coordY2);
                }
            }
        } else if (Sprite.measuring == 1) {
            if (x < Sprite.minX) {
                Sprite.minX = x;
            }
            if (y < Sprite.minY) {
                Sprite.minY = y;
            }
            if (x + w > Sprite.maxX) {
                Sprite.maxX = x + w;
            }
            if (y + h > Sprite.maxY) {
                Sprite.maxY = y + h;
            }
        } else {
            Image image = null;
            if (w <= 0 || h <= 0) {
                return;
            }
            if (g != null) {
                int cx = g.getClipX();
                int cy = g.getClipY();
                int cw = g.getClipWidth();
                int ch = g.getClipHeight();
                if (x + w < cx || y + h < cy || x >= cx + cw || y >= cy + ch) {
                    return;
                }
            }
            if ((this.flags & 16777224) == 0) {
                return;
            }
            if (this.imageCache != null && this.imageCache[this.currentPalette] != null) {
                image = this.imageCache[this.currentPalette][frame];
            }
            if (image == null) {
                int[] pixels = this.decodePixels(frame);
                if (pixels == null) {
                    return;
                }
                image = (transform & 4) != 0 ? MathUtil.createImage(pixels, h, w, this.hasAlpha) : MathUtil.createImage(pixels, w, h, this.hasAlpha);
            }
            w = image.getWidth();
            h = image.getHeight();
            if (this.cacheId >= 0 && this.imageCache[this.currentPalette][frame] == null) {
                // ring cache: evict the oldest image stored in this slot
                int cursor = Sprite.cacheCursor[this.cacheId];
                short key = Sprite.cacheKeys[this.cacheId][cursor];
                int existingPage = key >> 10;
                int existingFrame = key & 1023;
                if (key >= 0) {
                    Sprite existing = Sprite.cacheOwners[this.cacheId][cursor];
                    if (existing != null) {
                        existing.imageCache[existingPage][existingFrame] = null;
                    }
                }
                Sprite.cacheKeys[this.cacheId][cursor] = (short)((frame & 1023) + (this.currentPalette << 10));
                Sprite.cacheOwners[this.cacheId][cursor] = this;
                int[] array = Sprite.cacheCursor;
                int n = this.cacheId;
                array[n] = (array[n] + 1) % Sprite.cacheSizes[this.cacheId];
                this.imageCache[this.currentPalette][frame] = image;
            }
            if (image == null) {
                return;
            }
            if (Sprite.rotateMap[transform & 7] == 0) {
                g.drawImage(image, x, y, 0);
            } else {
                g.drawRegion(image, 0, 0, w, h, Sprite.rotateMap[transform & 7], x, y, 0);
            }
        }
    }

    public static void initCaches() {
        Sprite.cacheKeys = new short[2][];
        Sprite.cacheOwners = new Sprite[2][];
        Sprite.cacheCursor = new int[2];
        Sprite.cacheSizes = new int[2];
    }

    public static void resizeCache(int cacheId, int size) {
        Sprite.cacheSizes[cacheId] = size;
        Sprite.cacheKeys[cacheId] = new short[size];
        Sprite.cacheOwners[cacheId] = new Sprite[size];
        for (int i = 0; i < Sprite.cacheKeys[cacheId].length; ++i) {
            Sprite.cacheKeys[cacheId][i] = -1;
        }
    }

    public final void setCacheId(int cacheId) {
        this.cacheId = cacheId;
        if (this.imageCache == null) {
            this.imageCache = new Image[this.paletteCount][];
            for (int i = 0; i < this.paletteCount; ++i) {
                this.imageCache[i] = new Image[this.frameCount];
            }
        }
    }

    private int[] decodePixels(int frame) {
        if (this.dataOffsets == null) {
            return null;
        }
        if (this.pixelData == null) {
            return null;
        }
        byte[] data = this.pixelData;
        int pos = this.getDataOffset(frame);
        int w = this.getFrameWidth(frame);
        int h = this.getFrameHeight(frame);
        int out = 0;
        int total = w * h;
        if (Sprite.pixelBuffer == null) {
            Sprite.pixelBuffer = new int[6000];
        }
        boolean success = false;
        if (this.palettes == null) {
            success = false;
        } else {
            int[] palette = this.palettes[this.currentPalette];
            if (palette == null) {
                success = false;
            } else {
                int i;
                int count;
                int val;
                if (this.compression == 25840) {
                    while (out < total) {
                        i = data[pos++] & 255;
                        int color = palette[i & this.bitMask];
                        count = i >> this.bitShift;
                        do {
                            Sprite.pixelBuffer[out++] = color;
                        } while (--count >= 0);
                    }
                } else if (this.compression == 10225) {
                    while (out < total) {
                        i = data[pos++] & 255;
                        if (i > 127) {
                            val = palette[data[pos++] & 255];
                            count = i - 128;
                            while (count > 0) {
                                Sprite.pixelBuffer[out++] = val;
                                --count;
                            }
                            continue;
                        }
                        Sprite.pixelBuffer[out++] = palette[i];
                    }
                } else if (this.compression == 22258) {
                    while (out < total) {
                        i = data[pos++] & 255;
                        if (i > 127) {
                            count = i - 128;
                            while (count > 0) {
                                Sprite.pixelBuffer[out++] = palette[data[pos++] & 255];
                                --count;
                            }
                            continue;
                        }
                        val = palette[data[pos++] & 255];
                        count = i;
                        while (count > 0) {
                            Sprite.pixelBuffer[out++] = val;
                            --count;
                        }
                    }
                } else if (this.compression == 5632) {
                    count = (total + ((total & 1) != 0 ? 2 : 0)) >> 1;
                    while(true) {
                        if (--count < 0) {
                            break;
                        }
                        val = data[pos++];
                        Sprite.pixelBuffer[out++] = palette[val >> 4 & 15];
                        Sprite.pixelBuffer[out++] = palette[val & 15];
                    }
                } else if (this.compression == 1024) {
                    count = (total + ((total & 3) != 0 ? 4 : 0)) >> 2;
                    while(true) {
                        if (--count < 0) {
                            break;
                        }
                        val = data[pos++];
                        Sprite.pixelBuffer[out++] = palette[val >> 6 & 3];
                        Sprite.pixelBuffer[out++] = palette[val >> 4 & 3];
                        Sprite.pixelBuffer[out++] = palette[val >> 2 & 3];
                        Sprite.pixelBuffer[out++] = palette[val & 3];
                    }
                } else if (this.compression == 512) {
                    count = (total + ((total & 7) != 0 ? 8 : 0)) >> 3;
                    while(true) {
                        if (--count < 0) {
                            break;
                        }
                        val = data[pos++];
                        Sprite.pixelBuffer[out++] = palette[val >> 7 & 1];
                        Sprite.pixelBuffer[out++] = palette[val >> 6 & 1];
                        Sprite.pixelBuffer[out++] = palette[val >> 5 & 1];
                        Sprite.pixelBuffer[out++] = palette[val >> 4 & 1];
                        Sprite.pixelBuffer[out++] = palette[val >> 3 & 1];
                        Sprite.pixelBuffer[out++] = palette[val >> 2 & 1];
                        Sprite.pixelBuffer[out++] = palette[val >> 1 & 1];
                        Sprite.pixelBuffer[out++] = palette[val & 1];
                    }
                } else if (this.compression == -23978) {
                    while (out < total) {
                        i = data[pos++] & 255;
                        if (i > 127) {
                            count = i - 128;
                            while (count > 0) {
                                Sprite.pixelBuffer[out++] = palette[data[pos++] & 255];
                                --count;
                            }
                            continue;
                        }
                        val = palette[data[pos++] & 255];
                        count = i;
                        while (count > 0) {
                            Sprite.pixelBuffer[out++] = val;
                            --count;
                        }
                    }
                    // second pass: alpha channel, 254 introduces a run
                    out = 0;
                    while (out < total) {
                        val = data[pos++] & 255;
                        if (val == 254) {
                            count = data[pos++] & 255;
                            val = data[pos++] & 255;
                            while (count > 0) {
                                Sprite.pixelBuffer[out] = val << 24 | (Sprite.pixelBuffer[out] & 0xFFFFFF);
                                ++out;
                                --count;
                            }
                            continue;
                        }
                        Sprite.pixelBuffer[out] = val << 24 | (Sprite.pixelBuffer[out] & 0xFFFFFF);
                        ++out;
                    }
                }
                success = true;
            }
        }
        return success ? Sprite.pixelBuffer : null;
    }

    final void loadGlyphMap(short[] map) {
        this.glyphMapCount = map[0];
        this.glyphMap = new short[this.glyphMapCount][];
        int sourceIndex = 1;
        int i = 0;
        while (i < this.glyphMapCount) {
            this.glyphMap[i] = new short[2];
            this.glyphMap[i][0] = map[sourceIndex++];
            this.glyphMap[i][1] = map[sourceIndex++];
            ++i;
        }
        while (sourceIndex < map.length) {
            int targetIndex = map[sourceIndex++];
            int pairCount = map[sourceIndex++];
            short[] entry = new short[(pairCount << 1) + 2];
            entry[0] = this.glyphMap[targetIndex][0];
            entry[1] = this.glyphMap[targetIndex][1];
            int p = 0;
            while (p < pairCount) {
                entry[(p << 1) + 2] = map[sourceIndex++];
                entry[(p << 1) + 3] = map[sourceIndex++];
                ++p;
            }
            this.glyphMap[targetIndex] = entry;
        }
        this.topOffset = -this.getPieceOffsetY(0, 0);
        this.ascent = this.getPieceOffsetY(0, 2) - this.getPieceOffsetY(0, 1);
        this.spaceWidth = this.getPieceOffsetX(this.mapGlyph(32), 0);
    }

    private int mapGlyph(int codePoint) {
        int slot = codePoint % this.glyphMapCount;
        if (this.glyphMap[slot][0] == codePoint) {
            return this.glyphMap[slot][1];
        }
        int j = 2;
        int len = this.glyphMap[slot].length;
        while (j < len) {
            if (this.glyphMap[slot][j] == codePoint) {
                return this.glyphMap[slot][j + 1];
            }
            j += 2;
        }
        if (j >= len) {
            return 1;
        }
        return this.glyphMap[slot][j + 1];
    }

    final int getAscent() {
        return this.ascent;
    }

    // Returns [lineCount, (end, width, attrs) per line]; attrs = palette | bold 0x1000 | underline 0x2000.
    final short[] layoutText(String s, int maxWidth) {
        if (Sprite.wrapBuffer == null) {
            Sprite.wrapBuffer = new short[1020];
        }
        int len = s.length();
        short lineWidth = 0;
        short outIndex = 1;
        short lastSpace = 0;
        boolean spaceBold = this.bold;
        boolean spaceUnderline = this.underlined;
        int spacePage = this.currentPalette;
        boolean hasSpace = false;
        short wordWidth = 0;
        boolean curBold = this.bold;
        boolean curUnderline = this.underlined;
        int curPage = this.currentPalette;
        int baseAttrs = curPage & 4095 | (curBold ? 4096 : 0) | (curUnderline ? 8192 : 0);
        for (int i = 0; i < len; ++i) {
            int code = s.charAt(i);
            char ch = (char)code;
            if (code == ' ') {
                if (ch > '\u00ff') {
                    ++lineWidth;
                } else {
                    lineWidth += this.spaceWidth;
                }
                lastSpace = (short)i;
                spaceBold = curBold;
                hasSpace = true;
                wordWidth = 0;
                spaceUnderline = curUnderline;
                spacePage = curPage;
                if (lineWidth > maxWidth) {
                    hasSpace = false;
                    int k = lastSpace;
                    while (k >= 0 && s.charAt(k) == ' ') {
                        --k;
                        --lineWidth;
                    }
                    while (lastSpace < len && s.charAt(lastSpace) == ' ') {
                        ++lastSpace;
                    }
                    i = --lastSpace;
                    curBold = spaceBold;
                    Sprite.wrapBuffer[outIndex++] = (short)(lastSpace + 1);
                    Sprite.wrapBuffer[outIndex++] = lineWidth;
                    Sprite.wrapBuffer[outIndex++] = (short)baseAttrs;
                    curUnderline = spaceUnderline;
                    curPage = spacePage;
                    baseAttrs = spacePage & 4095 | (spaceBold ? 4096 : 0) | (spaceUnderline ? 8192 : 0);
                    lineWidth = 0;
                }
            } else if (code == '\\') {
                ++i;
                char next = s.charAt(i);
                if (next == '^') {
                    curBold = !curBold;
                } else if (next == '_') {
                    curUnderline = !curUnderline;
                } else {
                    int page = (next & 255) - 48;
                    if (page < this.paletteCount) {
                        curPage = page;
                    }
                }
            } else if (code == '\n') {
                Sprite.wrapBuffer[outIndex++] = (short)i;
                Sprite.wrapBuffer[outIndex++] = lineWidth;
                lineWidth = 0;
                wordWidth = 0;
                Sprite.wrapBuffer[outIndex++] = (short)baseAttrs;
                baseAttrs = curPage & 4095 | (curBold ? 4096 : 0) | (curUnderline ? 8192 : 0);
            } else {
                if (code < ' ') {
                    if (code == '\u0001') {
                        ++i;
                        continue;
                    }
                    if (code != '\u0002') continue;
                    ++i;
                    code = s.charAt(i);
                } else if (ch < '\u00ff') {
                    code = this.mapGlyph(code);
                }
                int unit;
                if (ch > '\u00ff') {
                    unit = 12;
                } else {
                    if (code > this.getFrameCount()) {
                        code = 0;
                    }
                    unit = this.getPieceOffsetX(code, 0);
                    if (i < len - 1 && s.charAt(i + 1) > '\u00ff' || i < len - 3 && s.charAt(i + 1) == '\\' && s.charAt(i + 3) > '\u00ff') {
                        unit += 2;
                    }
                }
                if (curBold) {
                    ++unit;
                }
                wordWidth += unit;
                if ((lineWidth += unit) > maxWidth && !hasSpace) {
                    if (s.charAt(i) != '.' && s.charAt(i) != '?' && s.charAt(i) != '!' && s.charAt(i) != ',' && s.charAt(i) != '\u3002' && s.charAt(i) != '\uff0c' && s.charAt(i) != '\u2026' && s.charAt(i) != '\u2026' && s.charAt(i) != '\uff1b' && s.charAt(i) != '\uff01' && s.charAt(i) != '\uff1a' && s.charAt(i) != '\u201c' && s.charAt(i) != '\uff1f' && s.charAt(i) != '\u201d') {
                        Sprite.wrapBuffer[outIndex++] = (short)i;
                        Sprite.wrapBuffer[outIndex++] = (short)(lineWidth - unit);
                        --i;
                        lineWidth = 0;
                        wordWidth = 0;
                        Sprite.wrapBuffer[outIndex++] = (short)baseAttrs;
                        baseAttrs = curPage & 4095 | (curBold ? 4096 : 0) | (curUnderline ? 8192 : 0);
                    } else {
                        // punctuation never starts a line: move the previous character down with it
                        Sprite.wrapBuffer[outIndex++] = (short)(i - 1);
                        Sprite.wrapBuffer[outIndex++] = (short)(lineWidth - unit);
                        i -= 2;
                        lineWidth = 0;
                        wordWidth = 0;
                        Sprite.wrapBuffer[outIndex++] = (short)baseAttrs;
                        baseAttrs = curPage & 4095 | (curBold ? 4096 : 0) | (curUnderline ? 8192 : 0);
                    }
                } else if (lineWidth > maxWidth && hasSpace) {
                    hasSpace = false;
                    int k = lastSpace;
                    while (k >= 0 && s.charAt(k) == ' ') {
                        --k;
                        --lineWidth;
                    }
                    Sprite.wrapBuffer[outIndex++] = (short)(lastSpace + 1);
                    Sprite.wrapBuffer[outIndex++] = (short)(lineWidth - wordWidth);
                    Sprite.wrapBuffer[outIndex++] = (short)baseAttrs;
                    curUnderline = spaceUnderline;
                    curPage = spacePage;
                    baseAttrs = spacePage & 4095 | (spaceBold ? 4096 : 0) | (spaceUnderline ? 8192 : 0);
                    lineWidth = 0;
                    i = lastSpace;
                    curBold = spaceBold;
                }
            }
        }
        Sprite.wrapBuffer[outIndex++] = (short)len;
        Sprite.wrapBuffer[outIndex++] = lineWidth;
        Sprite.wrapBuffer[outIndex++] = (short)baseAttrs;
        Sprite.wrapBuffer[0] = (short)(outIndex / 3);
        return Sprite.wrapBuffer;
    }

    final String wrapText(String s, int maxWidth) {
        String result = "";
        short start = 0;
        final short[] lines = this.layoutText(s, maxWidth);
        int i = 0;
        while (i < lines[0]) {
            if (start != 0 && (start >= s.length() || s.charAt(start) != '\n')) {
                result = new StringBuffer().append(result).append("\n").toString();
            }
            result = new StringBuffer().append(result).append(s.substring(start, lines[i * 3 + 1])).toString();
            start = lines[i * 3 + 1];
            ++i;
        }
        return result;
    }

    final void drawWrappedLines(Graphics g, String s, short[] wrapped, int x, int y,
                                int startLine, int count, int flags, int reserved) {
        int lineCount = wrapped[0];
        if (count == -1) {
            count = lineCount;
        }
        if (startLine + count > lineCount) {
            count = lineCount - startLine;
        }
        int lineHeight = this.ascent + 14;
        if ((flags & 32) != 0) {
            y -= lineHeight * (count - 1);
        } else if ((flags & 2) != 0) {
            y -= lineHeight * (count - 1) >> 1;
        }
        Sprite.savedPage = this.currentPalette;
        final boolean bold = this.bold;
        final boolean underlined = this.underlined;
        int row = 0;
        for (int i = startLine; i < lineCount && row <= count - 1; ++i, ++row) {
            Sprite.textStart = i <= 0 ? 0 : wrapped[(i - 1) * 3 + 1];
            Sprite.textEnd = wrapped[i * 3 + 1];
            if (Sprite.textStart < s.length() && s.charAt(Sprite.textStart) == '\n') {
                ++Sprite.textStart;
            }
            int lineX = x;
            int lineY = y + row * lineHeight;
            if ((flags & 43) != 0) {
                if ((flags & 8) != 0) {
                    lineX = x - wrapped[(i + 1) * 3 - 1];
                } else if ((flags & 1) != 0) {
                    lineX = x - (wrapped[(i + 1) * 3 - 1] >> 1);
                }
                if ((flags & 32) != 0) {
                    lineY -= 14;
                } else if ((flags & 2) != 0) {
                    lineY -= 7;
                }
            }
            final short attrs = wrapped[(i + 1) * 3];
            this.bold = (attrs & 4096) != 0;
            this.underlined = (attrs & 8192) != 0;
            this.setPalette(attrs & 4095);
            this.drawText(g, s, lineX, lineY, 0, false);
        }
        Sprite.textStart = -1;
        Sprite.textEnd = -1;
        Sprite.textLimit = -1;
        this.currentPalette = Sprite.savedPage;
        this.bold = bold;
        this.underlined = underlined;
    }

    final void measureText(String s, char[] chars) {
        if (s == null) {
            return;
        }
        Sprite.textWidth = 0;
        Sprite.textHeight = 14;
        int width = 0;
        boolean isString = s != null;
        int i = Sprite.textStart < 0 ? 0 : Sprite.textStart;
        int end = Sprite.textEnd < 0 ? (isString ? s.length() : chars.length) : Sprite.textEnd;
        boolean bold = this.bold;
        for (; i < end; ++i) {
            int code = isString ? s.charAt(i) : chars[i];
            char ch = (char)code;
            if (code == '\\') {
                ++i;
                if ((isString ? s.charAt(i) : chars[i]) == '^') {
                    bold = !bold;
                }
            } else {
                if (code > ' ') {
                    if (ch < '\u00ff') {
                        code = this.mapGlyph(code);
                    }
                } else {
                    if (code == ' ') {
                        if (ch > '\u00ff') {
                            ++width;
                            continue;
                        }
                        width += this.spaceWidth;
                        continue;
                    }
                    if (code == '\n') {
                        if (width > Sprite.textWidth) {
                            Sprite.textWidth = width;
                        }
                        width = 0;
                        Sprite.textHeight += this.ascent + 14;
                        continue;
                    }
                    if (code == '\u0001') {
                        ++i;
                        continue;
                    }
                    if (code != '\u0002') {
                        continue;
                    }
                    ++i;
                    code = isString ? s.charAt(i) : chars[i];
                }
                if (ch > '\u00ff') {
                    width += 12;
                } else {
                    width += this.getPieceOffsetX(code, 0);
                    if (i < end - 1 && s.charAt(i + 1) > '\u00ff' || i < end - 3 && s.charAt(i + 1) == '\\' && s.charAt(i + 3) > '\u00ff') {
                        width += 2;
                    }
                }
                if (bold) {
                    ++width;
                }
            }
        }
        if (width > Sprite.textWidth) {
            Sprite.textWidth = width;
        }
    }

    final void drawText(Graphics g, String s, int x, int y, int alignFlags, boolean restorePalette) {
        if (s == null) {
            return;
        }
        int penY = y + this.topOffset;
        this.measureText(s, null);
        if ((alignFlags & 43) != 0) {
            if ((alignFlags & 8) != 0) {
                x -= Sprite.textWidth;
            } else if ((alignFlags & 1) != 0) {
                x -= Sprite.textWidth >> 1;
            }
            if ((alignFlags & 32) != 0) {
                penY -= Sprite.textHeight;
            } else if ((alignFlags & 2) != 0) {
                penY -= Sprite.textHeight >> 1;
            }
        }
        int penX = x;
        if (restorePalette) {
            Sprite.savedPage = this.currentPalette;
        }
        int i = Sprite.textStart < 0 ? 0 : Sprite.textStart;
        int end = Sprite.textEnd < 0 ? s.length() : Sprite.textEnd;
        if (Sprite.textLimit >= 0 && end > Sprite.textLimit) {
            end = Sprite.textLimit;
        }
        for (; i < end; ++i) {
            int code = s.charAt(i);
            char ch = (char)code;
            if (code == '\\') {
                ++i;
                char next = s.charAt(i);
                if (next == '_') {
                    this.underlined = !this.underlined;
                } else if (next == '^') {
                    this.bold = !this.bold;
                } else {
                    this.setPalette((next & 255) - 48);
                }
            } else {
                if (code > ' ') {
                    if (ch < '\u00ff') {
                        code = this.mapGlyph(code);
                    }
                } else {
                    if (code == ' ') {
                        if (this.underlined) {
                            int underscore = this.mapGlyph(95);
                            int offset = this.spaceWidth - this.getPieceOffsetX(underscore, 0) >> 1;
                            this.drawFrame(g, underscore, penX + offset, penY, 0, 0, 0);
                        }
                        penX += this.spaceWidth;
                        continue;
                    }
                    if (code == '\n') {
                        penX = x;
                        penY += this.ascent + 14;
                        continue;
                    }
                    if (code == '\u0001') {
                        ++i;
                        char next = s.charAt(i);
                        if (next < this.paletteCount) {
                            this.setPalette(next);
                        }
                        if (next == '\u00ff') {
                            this.currentPalette = Sprite.savedPage;
                        }
                        continue;
                    }
                    if (code != '\u0002') {
                        continue;
                    }
                    ++i;
                    code = s.charAt(i);
                }
                if (ch > '\u00ff') {
                    int color = 16777215;
                    switch (this.currentPalette) {
                        case 0: {
                            color = 16777215;
                            break;
                        }
                        case 1: {
                            color = this == Game.sprites[2] ? 53496 : 16285696;
                            break;
                        }
                        case 2: {
                            color = this == Game.sprites[2] ? 16711960 : 53496;
                            break;
                        }
                        case 3: {
                            color = this == Game.sprites[2] ? 16285696 : 16310288;
                            break;
                        }
                    }
                    if (Game.screenId != 14 && Game.screenId != 26) {
                        // dark outline around the glyph
                        g.setColor(0);
                        Sprite.glyphs.drawGlyph(g, ch, penX - 1, penY - 10);
                        Sprite.glyphs.drawGlyph(g, ch, penX, penY - 10 - 1);
                        Sprite.glyphs.drawGlyph(g, ch, penX + 1, penY - 10);
                        Sprite.glyphs.drawGlyph(g, ch, penX, penY - 10 + 1);
                    }
                    g.setColor(color);
                    Sprite.glyphs.drawGlyph(g, ch, penX, penY - 10);
                    if (i + 1 < end && s.charAt(i + 1) < '\u00ff') {
                        penX += 2;
                    }
                    penX += 12;
                } else {
                    this.drawFrame(g, code, penX, penY, 0, 0, 0);
                    if (this.underlined) {
                        int underscore = this.mapGlyph(95);
                        int offset = this.getPieceOffsetX(code, 0) - this.getPieceOffsetX(underscore, 0) >> 1;
                        this.drawFrame(g, underscore, penX + offset, penY, 0, 0, 0);
                    }
                    if (this.bold) {
                        this.drawFrame(g, code, ++penX, penY, 0, 0, 0);
                    }
                    penX += this.getPieceOffsetX(code, 0);
                    if (i < end - 1 && s.charAt(i + 1) > '\u00ff' || i < end - 3 && s.charAt(i + 1) == '\\' && s.charAt(i + 3) > '\u00ff') {
                        penX += 2;
                    }
                }
            }
        }
        if (restorePalette) {
            this.currentPalette = Sprite.savedPage;
        }
    }

    final void drawTextBlock(Graphics g, String s, int x, int y, int reserved) {
        int length = s.length();
        int breakCount = 2;
        for (int i = 0; i < length; ++i) {
            if (s.charAt(i) == '\n') {
                ++breakCount;
            }
        }
        int[] breaks = new int[breakCount];
        int lines = 0;
        breaks[0] = -1;
        for (int i = 0; i < length; ++i) {
            if (s.charAt(i) == '\n') {
                breaks[++lines] = i;
            }
        }
        breaks[++lines] = length;
        int lineHeight = this.ascent + 14;
        int top = y - (lineHeight * (lines - 1) >> 1);
        for (int i = 0; i < lines; ++i) {
            Sprite.textStart = breaks[i] + 1;
            Sprite.textEnd = breaks[i + 1];
            this.drawText(g, s, x, top + i * lineHeight, 3, false);
        }
        Sprite.textStart = -1;
        Sprite.textEnd = -1;
    }

    final void setPalette(int p) {
        if (p < this.paletteCount && p >= 0) {
            this.currentPalette = p;
        }
    }

    final int getPalette() {
        return this.currentPalette;
    }

    Sprite() {
    }

    static {
        Sprite.glyphs = new GlyphRenderer();
    }
}
