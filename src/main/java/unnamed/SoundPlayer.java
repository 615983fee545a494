package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer extends Session
{
   private boolean wavSupported = false;

   SoundPlayer()
   {
      // get supported content type
      String stringType[] = Manager.getSupportedContentTypes(null);
      // wavSupported stays false unless the exact type "audio/x-wav" is listed, and decode
      // then falls back to "audio/wav".
      for (int i = 0; i < stringType.length; i++) 
      {
         if (stringType[i].equals("audio/x-wav")) 
         {
            this.wavSupported = true;
            break;
         }
      }
   }

   protected final Object decode(byte data[])
   {
      String stringType = null;

      // The format is chosen from the first byte only, so an empty array throws here rather than
      // returning null.
      switch (data[0]) 
      {
         // 'R' - 0x52 = WAV
        case 0x52:
           if (wavSupported) 
           {
              stringType = "audio/x-wav";
           } 
           else 
           {
              stringType = "audio/wav";
           }
           break;

           // 'M' - 0x4D MIDI
        case 0x4D:
           stringType = "audio/midi";
           break;

           // '#' - 0x23 = AMR
        case 0x23:
           stringType = "audio/amr";
           break;

        default:
           break;
      }

      if (stringType == null) // format is unknown...
      {
         return null;
      }

      Player player = null;

      try 
      {
         ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
         // Creation failures are swallowed and null is returned, the same result as an unknown
         // format.
         player = Manager.createPlayer(byteInput, stringType);
         byteInput.close();
      } 
      catch (Exception e) 
      {
      }

      return player;
   }

   public final void selectIndex(int index)
   {
      super.selectIndex(index);

      try 
      {
         Player p = (Player) (this.getCurrent());
         p.realize();
         // A prefetch failure is ignored separately, so a realized player is still kept when
         // prefetching fails.
         try 
         {
            p.prefetch();
         } 
         catch (Exception e) 
         {
         }
      } 
      catch (Exception ex) 
      {
      }
   }

   protected final void onLoaded(int id)
   {
      Object o = this.getCurrent();

      if (o == null) 
      {
         return;
      }

      try 
      {
         ((Player) o).setLoopCount(loopCount);
         ((Player) o).setMediaTime(0L);
      } 
      catch (Exception e) 
      {
      }

      try 
      {
         ((Player) o).start();
         // currentIndex is set only when start() succeeds, so onUnload() and isLocked() ignore sounds
         // that never started.
         currentIndex = id;
      } 
      catch (Exception ex) 
      {
      }
   }

   protected final void onUnload(int index)
   {
      if (currentIndex == -1) 
      {
         return;
      }

      Player p = (Player) (this.getCurrent());
      if (p == null) 
      {
         return;
      }

      try 
      {
         // The player is stopped first, then its resources are released.
         if (p.getState() == Player.STARTED) 
         {
            p.stop();
         }
         if (p.getState() == Player.PREFETCHED) 
         {
            p.deallocate();
         }
         p.close();
         current = null;
      } 
      catch (Exception ex) 
      {
         // If closing fails, currentIndex is left set, so a later onUnload() tries again.
         return;
      }

      currentIndex = -1;
   }

   public final void vibrate(int duration)
   {
      Display.getDisplay(BitmapFont.midlet).vibrate(duration);
   }

   protected final boolean isLocked()
   {      
      if(currentIndex == -1) 
         return false;
      if (((Player) (this.getCurrent())).getState() == Player.STARTED) 
         return true;
      return false;
   }
}
