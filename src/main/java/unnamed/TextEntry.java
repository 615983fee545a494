/*
 * Runs a single text-entry session held in static fields, so only one can be active at a time.
 * initialize fills a char buffer and sets mode; handleKey turns a key bitmask into a digit or a
 * joystick code, and inserts digits directly in mode 1 or cycles through letters multi-tap style
 * otherwise. flushPendingKey commits the cycling letter after a second of idleness, commit ends
 * the session, and copyText hands the buffer out. A '-' in the buffer marks the cursor slot, and
 * '\0' marks unused slots.
 */
package unnamed;

final class TextEntry {

   /**
    * -1 means no session is active; handleKey then returns keyCode untouched.
    */
   private static int mode = -1;

   private static boolean capitalize = true;

   private static char[] buffer;

   private static int cursor;

   /**
    * Character code of the last digit pressed, so that pressing the same digit again cycles
    * instead of starting a new letter.
    */
   private static int lastKey;

   /**
    * Index into keyChars of the digit whose letter is still cycling, or -1 when nothing is
    * pending; pendingIndex is the position inside that string.
    */
   private static int pendingKey;

   private static int pendingIndex;

   private static int lastKeyTime;

   // Multi-tap characters per digit key; '$' marks the end of a cycle.
   private static String[] keyChars = {
                                         " 0$",
                                         ".-1$",
                                         "abc2$",
                                         "def3$",
                                         "ghi4$",
                                         "jkl5$",
                                         "mno6$",
                                         "pqrs7$",
                                         "tuv8$",
                                         "wxyz9$"
                                      };

   public final static boolean isActive()
   {
      if (mode != -1) 
      {
         return true;
      } 
      else 
      {
         return false;
      }
   }

   public final static void commit()
   {
      if (mode != -1) 
      {
         if (pendingKey >= 0) 
         {
            // The pending letter has already been written at cursor without advancing, so
            // committing only moves past it.
            cursor = MathUtil.min(cursor + 1, buffer.length - 1);
            pendingKey = -1;
            pendingIndex = 0;
            lastKey = -1;
         }
         mode = -1;
      }
   }

   public static void initialize(int mode, int maxLength, byte[] text, int textLen)
   {
      TextEntry.mode = mode;
      // One slot beyond maxLength is kept for the cursor marker; with maxLength 8 the buffer has 9
      // chars and cursor stops at 8.
      TextEntry.buffer = new char[maxLength + 1];
      if (text == null) 
      {
         TextEntry.cursor = 0;
      } 
      else 
      {
         for (int i = 0; i < textLen && i < maxLength; i++) 
         {
            TextEntry.buffer[i] = (char) text[i];
         }
         // The cursor stops where the copy stops, at maxLength at most.
         TextEntry.cursor = MathUtil.min(textLen, maxLength);
      }
      if (TextEntry.cursor <= maxLength) 
      {
         TextEntry.buffer[TextEntry.cursor] = '-';
      }
      TextEntry.lastKey = -1;
      TextEntry.pendingKey = -1;
      TextEntry.pendingIndex = 0;
   }

   // Commits the pending multi-tap character once the key has been idle for more than a second.
   public static void flushPendingKey()
   {
      if (isActive()) 
      {
         // Clock.now() is cut to int, as lastKeyTime is when stored, so the difference is in the
         // same units.
         int elapsed = (int) Clock.now() - lastKeyTime;
         if (pendingKey >= 0 && elapsed > 1000) 
         {
            // Passing true advances the cursor and clears pendingKey, so the same letter is not
            // committed twice.
            insertChar(keyChars[pendingKey].charAt(pendingIndex), true);
            buffer[cursor] = '-';
         } 
      } 
   }

   public final static int getCursor()
   {
      return cursor;
   }

   public final static int copyText(byte[] dest, int maxLength)
   {
      // Copies the whole buffer, marker included; dest must hold at least buffer.length bytes.
      for (int i = 0; i < buffer.length; i++) 
      {
         dest[i] = (byte) buffer[i];
      }
      return cursor;
   }

   // Translates the key bitmask into a character and a joystick code; returns the key state left for the caller.
   public static int handleKey(int keyCode)
   {

      int key = 0;
      int joystick = 0;

      // Later checks overwrite earlier ones, so when several digit bits are set the last match
      // wins, e.g. bits for '2' and '5' give '5'.
      if ((keyCode & 0x00020000) != 0) 
      {
         key = '*';
      }

      if ((keyCode & 0x00000080) != 0) 
      {
         key = '0';
      }

      if ((keyCode & 0x00000100) != 0) 
      {
         key = '1';
      }

      if ((keyCode & 0x00000200) != 0) 
      {
         key = '2';
      }

      if ((keyCode & 0x00000400) != 0) 
      {
         key = '3';
      }

      if ((keyCode & 0x00000800) != 0) 
      {
         key = '4';
      }

      if ((keyCode & 0x00001000) != 0) 
      {
         key = '5';
      }

      if ((keyCode & 0x00002000) != 0) 
      {
         key = '6';
      }

      if ((keyCode & 0x00004000) != 0) 
      {
         key = '7';
      }

      if ((keyCode & 0x00008000) != 0) 
      {
         key = '8';
      }

      if ((keyCode & 0x00010000) != 0) 
      {
         key = '9';
      }

      if ((keyCode & 0x00000001) != 0) 
      {
         joystick = 4;
      }

      if ((keyCode & 0x00000002) != 0) 
      {
         joystick = 8;
      }

      if ((keyCode & 0x00000004) != 0) 
      {
         joystick = 1;
      }

      if ((keyCode & 0x00000008) != 0) 
      {
         joystick = 2;
      }

      if ((keyCode & 0x00000010) != 0) 
      {
         joystick = 16;
      }

      if ((keyCode & 0x00000020) != 0) 
      {
         joystick = 64;
      }

      if ((keyCode & 0x00800000) != 0) 
      {
         joystick = 1024;
      }

      if ((keyCode & 0x00080000) != 0) 
      {
         joystick = 512;
      }

      if  (mode != -1) 
      {

         new StringBuffer().append("TEXT ENTRY: Key input. keycode=").append(key).append(", joystick=").append(keyCode).toString();

         if (key >= '0' && key <= '9') 
         {
            lastKeyTime = (int) Clock.now();

            if (mode == 1) 
            {
               insertChar((char) key, true);
            } 
            else 
            {
               // Pressing 2 four times writes 'a', then 'b', 'c', '2' in the same slot; a fifth
               // press reaches '$' and wraps back to 'a'. A different digit first commits the old
               // letter.
               if (lastKey != key) 
               {
                  if (pendingKey >= 0) 
                  {
                     insertChar(keyChars[pendingKey].charAt(pendingIndex), true);
                  }
                  pendingKey = key - '0';
                  pendingIndex = 0;
               } 
               else 
               {
                  pendingIndex++;
                  if (keyChars[pendingKey].charAt(pendingIndex) == '$') 
                  {
                     pendingIndex = 0;
                  }
               }
               insertChar(keyChars[pendingKey].charAt(pendingIndex), false);
               lastKey = key;
            }

            // A digit is consumed here, so the caller sees no key.
            keyCode = 0;
         } 
         else 
         {
            if (joystick == 16) 
            {
               // Joystick code 16 is reported back to the caller as 32.
               keyCode = 32;
            }

            if (key == '*') 
            {
               // The letter still cycling is committed first, as a new digit commits it.
               if (pendingKey >= 0) 
               {
                  insertChar(keyChars[pendingKey].charAt(pendingIndex), true);
               }
               insertChar('-', true);
               keyCode = 0;
            }

            if ((joystick & 512) != 0) 
            {
               keyCode = 64;
            }

            // Backspace consumes the key only when there is text; at cursor 0 a keyCode of exactly
            // 1 instead resets the pending state and is consumed.
            if ((joystick & 1024) != 0 && cursor > 0) 
            {
               backspace();
               keyCode = 0;
            } 
            else if (keyCode == 1 && cursor == 0) 
            {
               buffer[cursor] = '-';
               lastKey = -1;
               pendingKey = -1;
               pendingIndex = 0;
               keyCode = 0;
            }
         }
      }
      return keyCode;
   }

   public static void insertChar(char ch, boolean advance)
   {
      // The last slot is kept for the marker, so input is dropped once the cursor reaches it.
      if (cursor >= buffer.length - 1) 
      {
         return;
      }

      if (capitalize && ch >= 'a' && ch <= 'z') 
      {
         // Clearing bit 0x20 turns ASCII lowercase into uppercase: 'a' (0x61) becomes 'A' (0x41).
         ch = (char) (ch & ~0x20);
      }

      buffer[cursor] = ch;

      if (advance) 
      {
         cursor = MathUtil.min(cursor + 1, buffer.length - 1);
         pendingKey = -1;
         pendingIndex = 0;
         lastKey = -1;
      }
   }

   public static void backspace()
   {
      if (cursor > 0) 
      {
         // If the cursor slot holds a letter still cycling, that letter is erased in place;
         // otherwise the cursor steps back onto the last committed character.
         if (buffer[cursor] == '\0' || buffer[cursor] == '-') 
         {
            --cursor;
         }
         buffer[cursor] = '-';
         buffer[cursor + 1] = '\0';
         lastKey = -1;
         pendingKey = -1;
         pendingIndex = 0;
      }
   }
    
}
