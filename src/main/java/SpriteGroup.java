/*
 * Lays out and paints a tree of rectangular nodes read from a stream: filled or outlined
 * rectangles, sprites, popups and nested groups fetched from the GameController by index. Nodes
 * are numbered depth first, with 0 for the group itself and 1 for its first node. A nested group's
 * number is followed by its children's numbers. countNodes, computeBounds, the visibility bits and
 * painting all walk nodes in this same order. load must run first, and resetVisibility needs every
 * referenced child group already loaded.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteGroup {

   /**
    * Size the node offsets were laid out for; the difference from width and height is what the
    * scales distribute.
    */
   public int baseWidth;
   public int baseHeight;
   /**
    * Number of nodes in group
    */
   private int count;
   /**
    * Node flags of nodes in group: the low 3 bits hold the node type,
    * 0x20 marks a node shown by default, 0x40 a tiled child group
    */
   public byte[] flags;
   /**
    * Node scale factors in group (fixed point with 12 fractional bits)
    */
   public short[] scales;
   /**
    * Node rectangle values in group
    */
   public short[] offsets;
   /**
    * Additional parameters for nodes in group
    */
   public short[] params;
   /**
    * One bit per node; a set bit hides the node
    */
   public byte[] visibility;
   /**
    * Current placement from setBounds; load starts width and height at the base size, so the
    * scaled terms add nothing until then.
    */
   public int x;
   public int y;
   public int width;
   public int height;
   public GameController game;
   
   // bit helpers for the visibility array
   private static final boolean isBitSet(final byte[] bitarr, final int index) {
      final int byteIndex = index / 8;
      final int bit = index % 8;
      return ((bitarr[byteIndex] >> bit) & 0x01) == 1;
   }
   private static final void setBit(final byte[] bitarr, final int index, final boolean flag) {
      final int byteIndex = index / 8;
      final int bit = index % 8;
      if (flag) {
         bitarr[byteIndex] |= 0x01 << bit;
      } else {
         bitarr[byteIndex] &= ~(0x01 << bit);
      }
   }
   
   public final void resetVisibility(GameController game) {
      final int nodes = this.countNodes();
      // One bit per node number 0 to nodes - 1; nodes / 8 + 1 bytes always covers that, for
      // example 16 nodes get 3 bytes.
      this.visibility = new byte[(nodes / 8) + 1];
      // Numbering starts at 1 because 0 is the group itself, which never gets a hidden bit.
      this.fillVisibility(this.visibility, 1);
   }
   
   /**
    * Hides every node lacking the 0x20 flag and descends into child groups, whose own node sits at
    * index and whose children start at index + 1. It then advances by the child's full node count
    * so numbers match paintNodes.
    */
   private void fillVisibility(final byte[] visibility, int index) {
      for (int i = 0; i < this.count; i++) {
         if ((this.flags[i] & 0x20) == 0) {
            setBit(visibility, index, true);
         }
         switch (this.flags[i] & 7) {
         case 7: // child group
            this.game.getComponent(this.getParam(i, (byte)0)).fillVisibility(visibility, index + 1);
            break;
         }
         index += this.nodeSize(i);
      }
   }
   
   /**
    * Reads base width, base height and node count as shorts. For each node it then reads four
    * offsets, four scales, a flag byte and the parameters its type needs: one short for a popup,
    * two for a sprite, one byte for colored shapes and child groups, none for type 6.
    */
   public final void load(GameController game, final DataInputStream in) throws IOException {
      this.game = game;
      this.baseWidth = in.readShort();
      this.baseHeight = in.readShort();
      this.width = this.baseWidth;
      this.height = this.baseHeight;
      this.count = in.readShort();
      this.flags = new byte[this.count];
      this.offsets = new short[this.count * 4];
      this.params = new short[this.count * 2];
      this.scales = new short[this.count * 4];
      for (int i = 0; i < this.count; i++) {
         final int offset = i * 4;
         for (int j = 0; j < 4; j++) {
            // Offsets are left, top, right and bottom edges in the base layout; widths and heights
            // are later derived as right minus left and bottom minus top.
            this.offsets[offset + j] = in.readShort();
         }
         for (int j = 0; j < 4; j++) {
            this.scales[offset + j] = in.readShort();
         }
         this.flags[i] = in.readByte();
         switch (this.flags[i] & 7) {
         case 0: // popup
            this.setParam(i, (byte)0, in.readShort());
            break;
         case 1: // sprite
            this.setParam(i, (byte)0, in.readShort());
            this.setParam(i, (byte)1, in.readShort());
            break;
         case 2: // filled rectangles and border
         case 3:
         case 4:
         case 5:
            // readByte is signed, so stream values above 127 are stored as negative parameters.
            this.setParam(i, (byte)0, in.readByte());
            break;
         case 7: // child group
            this.setParam(i, (byte)0, in.readByte());
            break;   
         }
      }
   }

   /**
    * Writes x, y, width and height of node number index into bounds; index 0 yields the group's
    * own placement.
    */
   public final void computeBounds(final int index, final short[] bounds) {
      bounds[0] = 0;
      bounds[1] = 0;
      bounds[2] = 0;
      bounds[3] = 0;
      this.computeBoundsAt(index, this.x, this.y, this.width, this.height, bounds);
   }

   private int computeBoundsAt(final int index, final int parentX, final int parentY, final int parentWidth, final int parentHeight, final short[] bounds) {
      if (index == 0) {
         bounds[0] = (short)parentX;
         bounds[1] = (short)parentY;
         bounds[2] = (short)parentWidth;
         bounds[3] = (short)parentHeight;
         return -1;
      }
      // remaining counts leaf nodes still to skip before the target; a child group is always
      // entered, with remaining taken relative to its own node.
      int remaining = index - 1;
      final int extraWidth = parentWidth - this.baseWidth;
      final int extraHeight = parentHeight - this.baseHeight;
      for (int i = 0; i < this.count; ++i) {
         final boolean isGroup = (this.flags[i] & 7) == 7;
         if (remaining != 0 && !isGroup) {
            --remaining;
         } else {
            final int offset = i * 4;
            // Edges move by scale * extra >> 12, so 4096 follows the full size change and 2048
            // half of it; base width 100, width 140 and scale 2048 add 20.
            final int nodeX = parentX + this.offsets[offset + 0] + ((this.scales[offset + 0] * extraWidth) >> 12);
            final int nodeY = parentY + this.offsets[offset + 1] + ((this.scales[offset + 1] * extraHeight) >> 12);
            final int nodeWidth = parentX + this.offsets[offset + 2] + ((this.scales[offset + 2] * extraWidth) >> 12) - nodeX;
            final int nodeHeight = parentY + this.offsets[offset + 3] + ((this.scales[offset + 3] * extraHeight) >> 12) - nodeY;
            if (!isGroup) {
               bounds[0] = (short)nodeX;
               bounds[1] = (short)nodeY;
               bounds[2] = (short)nodeWidth;
               bounds[3] = (short)nodeHeight;
               return -1;
            }
            // The child treats this node's box as its parent box and either finds the target (-1)
            // or reports how many numbers it spans.
            final int computed = this.game.getComponent(this.getParam(i, (byte)0)).computeBoundsAt(remaining, nodeX, nodeY, nodeWidth, nodeHeight, bounds);
            remaining -= computed;
            if (computed == -1) {
               return -1;
            }
         }
      }
      // Not found here: returns the numbers consumed, including this group's own node. With nodes
      // sprite, a group of two sprites, and a rectangle, index 5 skips the sprite, the child
      // consumes 3, and the rectangle is hit at remaining 0.
      return index - remaining;
   }

   /**
    * Places the group; its nodes stretch by their scales to fit width and height.
    */
   public final void setBounds(final int x, final int y, final int width, final int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   public final void paint(final Graphics g) {
      this.paintAt(g, this.x, this.y, this.width, this.height);
   }

   public final void paintAt(final Graphics g, final int x, final int y, final int width, final int height) {
      this.paintNodes(g, x, y, width, height, this.visibility, 1, -1);
   }

   public final void paintFrame(final Graphics g, final int index) {
      this.paintNodes(g, this.x, this.y, this.width, this.height, null, 1, index);
   }

   /**
    * index is the number of the first node. With a visibility array, a set bit skips that node and
    * its whole subtree. Without one, groups are always entered and only the leaf numbered frame is
    * drawn.
    */
   private void paintNodes(final Graphics g, final int parentX, final int parentY, final int parentWidth, final int parentHeight, final byte[] visibility, int index, final int frame) {
      final int extraWidth = parentWidth - this.baseWidth;
      final int extraHeight = parentHeight - this.baseHeight;
      for (int i = 0; i < this.count; ++i) {
         final int number = index;
         // Advanced before the visibility test so a skipped subtree still consumes its numbers.
         index += this.nodeSize(i);
         final boolean visible;
         if (visibility != null) {
            visible = !isBitSet(visibility, number);
         } else if ((this.flags[i] & 7) == 7) {
            visible = true;
         } else {
            visible = (number == frame);
         }
         if (!visible) {
            continue;
         }
         final int offset = i * 4;
         final int nodeX = parentX + this.offsets[offset + 0] + ((this.scales[offset + 0] * extraWidth) >> 12);
         final int nodeY = parentY + this.offsets[offset + 1] + ((this.scales[offset + 1] * extraHeight) >> 12);
         final int nodeWidth = parentX + this.offsets[offset + 2] + ((this.scales[offset + 2] * extraWidth) >> 12) - nodeX;
         final int nodeHeight = parentY + this.offsets[offset + 3] + ((this.scales[offset + 3] * extraHeight) >> 12) - nodeY;
         switch (this.flags[i] & 7) {
         case 5: // border
            this.applyColor(i, g);
            // drawRect covers width + 1 pixels, so subtracting one keeps the border inside the
            // node box.
            g.drawRect(nodeX, nodeY, nodeWidth - 1, nodeHeight - 1);
            break;
         case 2: // filled rectangles
         case 3:
         case 4:
            this.applyColor(i, g);
            g.fillRect(nodeX, nodeY, nodeWidth, nodeHeight);
            break;
         case 1: // sprite
            final SpriteFrame sprite = this.game.getSprite(this.getParam(i, (byte)0), this.getParam(i, (byte)1));
            // A negative second parameter selects drawTiled, otherwise drawTiledPlain; both
            // parameters are also passed to getSprite.
            if (this.getParam(i, (byte)1) < 0) {
               sprite.drawTiled(g, nodeX, nodeY, nodeWidth, nodeHeight);
            } else {
               sprite.drawTiledPlain(g, nodeX, nodeY, nodeWidth, nodeHeight);
            }
            break;
         case 0: // popup
            this.game.getPopup(this.getParam(i, (byte)0)).drawTiled(g, nodeX, nodeY, nodeWidth, nodeHeight);
            break;
         case 7: // child group
            final SpriteGroup container = this.game.getComponent(this.getParam(i, (byte)0));
            final boolean tiled = (this.flags[i] & 0x40) != 0;
            if (tiled) {
               // The child is repeated at its base size from the node's top-left corner, and the
               // clip trims the last row and column. A 50-wide node with 20-wide tiles paints at
               // dx 0, 20 and 40. Every copy uses number + 1, so all tiles share one set of
               // visibility bits.
               final int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
               g.setClip(nodeX, nodeY, nodeWidth, nodeHeight);
               final int tileWidth = container.baseWidth;
               final int tileHeight = container.baseHeight;
               for (int dx = 0; dx < nodeWidth; dx += tileWidth) {
                  final int tileX = dx + nodeX;
                  for (int dy = 0; dy < nodeHeight; dy += tileHeight) {
                     final int tileY = dy + nodeY;
                     container.paintNodes(g, tileX, tileY, tileWidth, tileHeight, visibility, number + 1, frame);
                  }
               }
               // The caller's clip is put back for the nodes that follow.
               g.setClip(clipX, clipY, clipW, clipH);
            } else {
               container.paintNodes(g, nodeX, nodeY, nodeWidth, nodeHeight, visibility, number + 1, frame);
            }
            break;
         }
      }
   }
   
   /**
    * index is a node number as used by computeBounds and paintNodes; resetVisibility must have
    * allocated the array first.
    */
   public final void setVisible(final int index, final boolean visible) {
      setBit(this.visibility, index, !visible);
   }

   /**
    * Returns 1 for the group itself, plus one per leaf and the full count of each child group,
    * recursing through the GameController.
    */
   public final int countNodes() {
      int count = 1;
      for (int i = 0; i < this.count; i++) {
         count += this.nodeSize(i);
      }
      return count;
   }

   public final void setParam(final int index, final byte slot, final int value) {
      // Each node owns two 16-bit slots at index * 2 and index * 2 + 1; wider values are
      // truncated.
      this.params[index * 2 + slot] = (short)value;
   }
   
   private short getParam(final int index, final byte slot) {
      return this.params[index * 2 + slot];
   }
   
   private void applyColor(final int index, final Graphics g) {
      // The first parameter indexes the game's constants, and that constant becomes the drawing
      // color.
      final int color = this.game.getConstant(this.getParam(index, (byte)0));
      g.setColor(color);
   }
   
   private final int nodeSize(final int index) {
      final boolean isGroup = (this.flags[index] & 7) == 7;
      // A leaf takes one number; a child group takes its whole count, including its own node.
      return isGroup ? this.game.getComponent(this.getParam(index, (byte)0)).countNodes() : 1;
   }
}
