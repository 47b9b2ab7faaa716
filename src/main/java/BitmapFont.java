import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BitmapFont {

   public static int clipTop = 0;
   public static int clipBottom = 204;
   
   public static String[][] labels;

   private static char[][] chars;

   public static int[] lineHeights;

   private static int[][] offsets;

   public static Image[] images;

   private static int[] kinds;

   private static int[] values;

   public static int[][][] tables;

   public static void load(MIDlet midlet, String section, boolean saveImages) {
       try {
           // nagaszca danych binarnych z pliku
           DataInputStream stream;
           stream = new DataInputStream(midlet.getClass().getResourceAsStream("resources.bin"));

           //--- wczytanie wszystkich grafik

           // ilosc grafik
           int imagesCount = stream.readInt();
           images = new Image[imagesCount];

           // dla wszystkich grafik
           for (int i = 0; i < imagesCount; i++) {
               // rozmiar danych one grafice
               byte data[] = new byte[stream.readInt()];

               // pobierz dane tej grafiki
               for (int j = 0; j < data.length; ++j) data[j] = stream.readByte();

               // stworz ta grafike
               Image img = Image.createImage(data, 0, data.length);

               // jesli jestesmy po to, aby ja ta grafike zachowac w pamieci
               if (saveImages) images[i] = img;
           }

           // jesli zostalo podane ID do wczytania
           if (section == null) return;

           //--- wczytanie potrzebnych czcionek

           // stworzenie tablic dla wszystkich czcionek
           lineHeights = new int[imagesCount];
           chars = new char[imagesCount][];
           offsets = new int[imagesCount][];

           // dla wszystkich czcionek
           for (int i = 0; i < imagesCount; ++i) {
               // wysokosc linii dla glownej grafiki czcionki
               lineHeights[i] = stream.readInt();

               // ilosc & offsetow jednej czcionki
               offsets[i] = new int[stream.readInt()];

               // dla dazdej offsetow
               for (int j = 0; j < offsets[i].length; ++j) {
                   // wczytaj aktualny offset
                   offsets[i][j] = stream.readInt();
               }

               // ilosc dla informacji o znakach czcionki
               chars[i] = new char[stream.readInt()];

               // dla dazdej znaki czcionki
               for (int k = 0; k < chars[i].length; ++k) {
                   // wczytaj aktualny znak
                   chars[i][k] = (char) (stream.readChar() ^ k);
               }
           }

           // ilosc dla plikow z informacjami o tlumaczeniach
           int fileCount = stream.readInt();

           // dla wszystkich plikow tlumaczen
           for (int i = 0; i < fileCount; ++i) {
               // nazwa pliku tlumaczen
               String stringFileName = stream.readUTF();

               // ilosc dla tablic wiadomosci
               labels = new String[stream.readInt()][];
               
               kinds = new int[labels.length];
               values = new int[labels.length];
               tables = new int[labels.length][][];
               // dla wszystkich tablic wiadomosci
               for (int j = 0; j < labels.length; ++j) {
                   // typ aktualnej wiadomosci
                   int type = stream.readInt();

                   if (type == 0 || type==1) {
                       labels[j] = new String[stream.readInt()];

                       for (int k = 0; k < labels[j].length; ++k) {
                    	   labels[j][k] = new String(unscramble(stream.readUTF()));
                       }
                   } else {
                	   kinds[j] = type - 2;
                	   values[j] = stream.readInt();
                	   int tablesLen = stream.readInt();
                	   tables[j] = new int[tablesLen][];
                	   for (int k=0; k<tablesLen; k++) {
                		   int tableLen = stream.readInt();
                		   tables[j][k] = new int[tableLen];
                		   for (int l=0; l<tableLen; l++) tables[j][k][l] = stream.readInt();
                	   }
                   }
               }

               // wszystkie potrzebne informacje zostaly juz wczytane
               if (stringFileName.equals(section)) break;
           }

           // zamknij plik
           stream.close();
       } catch (Exception ignored) {}
       System.gc();
   }

   private static char[] unscramble(String text) {
       char[] result = new char[text.length()];
       for (char key = 0; key < text.length(); ++key)
           result[key] = (char) (text.charAt(key) ^ key);
       return result;
   }
   
   public static void draw(String what, int x, int y, int font, int addx, Graphics g) {
       int len = what.length();
       int imgWidth = images[font].getWidth();
       for (int i = 0; i < len; ++i) {
           char c = what.charAt(i);
           int charId;
           // id for offsets
           for (charId = 0; charId < chars[font].length; ++charId) {
               if (chars[font][charId] == c) break;
           }
           charId++;
           int iOffset = offsets[font][charId - 1];
           int cWidth = offsets[font][charId] - iOffset;
           int realy = iOffset / imgWidth;
           iOffset = iOffset - realy * imgWidth;
           int top = y;
           int bot = y + lineHeights[font];
           if (top < clipTop) top = clipTop;
           if (bot > clipBottom) bot = clipBottom;
           if (top < clipBottom) {
               g.setClip(x - i, top, cWidth, bot - top);
               g.drawImage(images[font], x - iOffset - i,
                       y - realy * lineHeights[font],
                       Graphics.LEFT | Graphics.TOP);
               x += cWidth + addx;
           }
       }
       g.setClip(0, 0, 176, 204);
   }
   
   public static int measure(String what, int font, int addx) {
       --addx;
       int x = 0;
       for (int i = 0; i < what.length(); ++i) {
       // id for offsets
         char c = what.charAt(i);
         int charId;
         for (charId = 0; charId < chars[font].length; ++charId) {
             if (chars[font][charId] == c) break;
         }
         int cWidth = offsets[font][charId + 1] - offsets[font][charId];
         x += cWidth + addx;
       }
       return x - addx;
     }
}
