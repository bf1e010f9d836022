/*
 * Draws text with a glyph font that is read on first use from the /fnt.pak resource and shared by
 * all instances through static tables. Each glyph is a list of pixel runs drawn with fillRect.
 * DrawChar both draws a glyph and returns its advance width, and the width methods call it with a
 * null Graphics to measure only. drawString measures the text, shifts x and y for the anchor bits,
 * and draws each glyph in gray, or in black for the "i" style. It then restores the caller's color
 * and clip.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import org.pelbelix.MIDletBridge;

public final class BitmapFont
   {


      /**
       * Start index in mCharData of each glyph's record, indexed like mCharWidths; a record is a
       * run count byte followed by two bytes per run.
       */
      static int[] mCharOffsets;
      static byte[] mCharWidths;
      static byte[] mCharData;
      /**
       * Maps a one-character String to the glyph's Short index; it is null until InitFonts runs.
       */
      static Hashtable glyphIndexes;
      /**
       * Set to 1 for the "i" style; it only selects the draw color in drawString.
       */
      private int inverted = 0;



      public BitmapFont(String style)
      {
         if (style.equals("i"))
      {
         this.inverted = 1;
        }

         initMetrics(0);
         initMetrics(1);
         initMetrics(2);
      setStyle(0);
      }

            private void initMetrics(int size)
      {
         // the bitmap font has fixed metrics
      }
         /**
          * Gap added after every glyph, including the last, by both drawString and charsWidth, so
          * their widths agree.
          */
         private static final byte charMargin = 2;
      public final void setStyle(int bold)
      {
         // the bitmap font has a single style
     }

     	public final void drawString(Graphics g,String text, int x,
							  				   int y,int anchor)
		{
         int xclip = g.getClipX(), yclip = g.getClipY();
         int wclip = g.getClipWidth(), hclip = g.getClipHeight();
      	int color = g.getColor();

      	int indent;
      	if (text == null)
      	{
           indent = 0;
      	}
      	else
      	{
            indent = measureString(text);
      	}
      	// Example: if "AB" has glyph widths 5 and 6, indent is 5+2+6+2 = 15, so HCENTER moves x
      	// left by 7 and RIGHT moves it left by 15.
      	if ((anchor & HCENTER) == HCENTER)
      	{
           x -= (indent >>1);
      	}
      	if ((anchor & RIGHT) == RIGHT)
      	{
           x -= indent;
      	}
      	if ((anchor & VCENTER) == VCENTER)
      	{
           y -= getLineHeight() >>1;
      	}
         if ((anchor & BOTTOM) == BOTTOM)
      	{
           y -= getLineHeight();
      	}
      		if ((anchor & BASELINE) == BASELINE)
      	{
           y -= getLineHeight() >>1;
      	}


         if(inverted ==0)
      	    g.setColor(0x808080);
         else
            g.setColor(0x000000);

             // indent is reused as the pen offset. Each glyph advances by its width plus
             // charMargin, so the drawn width equals measureString.
             indent = 0;
      	for(int i = 0; text != null && i < text.length(); i++ )
      	{
      	   char c = text.charAt(i);
            indent += DrawChar(g, c, x + indent, y);

            indent += charMargin;
      	}

      	g.setColor(color);
      	g.setClip(xclip, yclip, wclip, hclip);
      }
   	public final int getLineHeight()
   	{
         return getHeight();
   	}
      /**
       * These anchor bits have the same values as the MIDP Graphics constants, so Graphics.HCENTER
       * and the like can be passed directly; LEFT and TOP need no shift.
       */
      private static final int VCENTER = 2;
      private static final int BOTTOM = 32;
      private static final int BASELINE = 64;

   	public final int measureString(String s)
      {
		   return (s == null ? 0 : stringWidth(s));
      }
   	private static final int RIGHT = 8;

   	private static final int HCENTER = 1;

   	public static int getHeight()
   	{
         return 13;
   	}

		public static int charsWidth(char[] ch, int offset, int length)
		{
				int width = 0;
				for(int i = 0; i < length; i++)
				{
     				 width += charWidth(ch[offset+i]) + charMargin;
				}
				return width;
		 }

   	public static int stringWidth(String text)
		{
     	// text must not be null; measureString is the entry point that accepts null.
     	char[] ch = text.toCharArray();
     	return charsWidth(ch, 0, ch.length);
   	}



		/**
		 * Reads an int giving the total glyph data size in bytes, a short glyph count, one record
		 * per glyph, and then one char per glyph naming the character that index draws. Exceptions
		 * are printed and not rethrown, and glyphIndexes is assigned before the record loop, so
		 * DrawChar does not call this again after a failed read.
		 */
		private static void InitFonts()
		{
  	  	try
     	    {

      	    String fontName = "/fnt.pak";
            DataInputStream dis = new DataInputStream(
                     MIDletBridge.getResourceAsStream("".getClass(),fontName));
            int position = 0;

            int total = dis.readInt();

            int count = dis.readShort();

            mCharWidths = new byte[count];
           	mCharData = new byte[total];
        	   mCharOffsets = new int[count];

        	   glyphIndexes = new Hashtable(count);
        	   for (int i=0; i < count; i++)
        	   {
            	int info = (dis.readByte() & 255);
            	mCharOffsets[i] = position;
	             // The low nibble plus one gives widths from 1 to 16; the high nibble is not used
	             // here.
	             mCharWidths[i] = (byte)((info & 0x0f) + 1);
				    int len = (dis.readByte() & 255); // number of pixel runs
	             mCharData[position++]=(byte)len;
             	for (int j=0; j < len; j++)
              	{
                 mCharData[position++]=dis.readByte();  // x and y nibbles
                 mCharData[position++]=dis.readByte();  // run length and direction bit
              	}
			   }
           	for (int i=0;i < count;i++)
            {
                  char c = dis.readChar();
                  glyphIndexes.put(c + "",new Short((short)i));
	         }
            dis.close();
        	}
  	       	catch (Exception e)
        	{
     			e.printStackTrace();
        	}

		}
		public static int charWidth(char ch)
		{
		 	// A null Graphics makes DrawChar skip drawing and return only the width, loading the
		 	// font first if needed.
		 	return DrawChar(null, ch, 0, 0);
		}


      public static final int DrawChar(Graphics g,char ch,int x, int y)
      {
       if (glyphIndexes == null)
       {
          InitFonts();
       }

       int width;
       // Control characters take no space and draw nothing; characters with no glyph use the glyph
       // at index 99.
       if (ch < 32)
       {
           width = 0;
       }
       else
       {
         Object data = glyphIndexes.get(ch + "");
         short index = 99;
         if (data != null)
       {
          index = ((Short)data).shortValue();
         }
         if (g != null)
         {
          int line = 1;
         for (int i=0;i<mCharData[mCharOffsets[index]];i++)
         {
              // Example: run bytes 0x23 and 0x08 give fx 2, fy 3, length 4 and direction bit 0, so
              // a 5 by 1 horizontal bar is filled at (x+2, y+3); with bit 1 set it would be a 1 by
              // 5 vertical bar.
              int fx = (mCharData[mCharOffsets[index]+i*2+1]&255)>>4;
              int fy = (mCharData[mCharOffsets[index]+i*2+1]&255)&15;
              int length = (mCharData[mCharOffsets[index]+i*2+2])>>1;
                      if ((((mCharData[mCharOffsets[index]+i*2+2]))&1)==0)
             g.fillRect(x + fx, y + fy, length+line, line);
              else
             g.fillRect(x + fx, y + fy, line, length+line);

          }
         }
         width = mCharWidths[index];
       }

       		return width;
       }

}//BitmapFont(End)
