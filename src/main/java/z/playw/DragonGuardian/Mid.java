package z.playw.DragonGuardian;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Mid extends MIDlet implements Runnable {
   public static Mid instance = null;
   public static Display display = null;
   public static String appVersion;
   public static Thread gameThread = null;
   public static Engine game = null;
   public static String zedId = "";
   public static String savedTextOne = "";
   public static String savedTextTwo = "";
   public static long lastPlayTime = 0L;
   public static String pwCu;
   public static String pgUrl;
   public static String gatewayUrl;
   public static boolean flagsEnabled = false;
   public static boolean flagTwo = true;
   public static boolean flagThree = true;
   public static short[] indexTable = new short[]{0, 1, 2, 3, 4};
   private static final String[] languageCodes = new String[]{"en", "fr", "de", "it", "es"};
   public static final String[] languageKeys = new String[]{"LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA"};
   public static final String[] languageNames = new String[]{"ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL"};
   public static int savedSlot = -1;
   // Key for the save-record block cipher (placeholder values)
   static int[] teaKey = new int[]{0, 0, 0, 0};

   public Mid() {
      Loader.init();
   }

   public void startApp() {
      if (instance == null) {
         instance = this;
         display = Display.getDisplay(this);
         gameThread = new Thread(this);
         gameThread.start();
      }

      if (game != null) {
         display.setCurrent(game);
      }

   }

   protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      Engine.releaseResources();
      game.stopGame();
      game.unloadAll();
      game = null;
   }

   protected final void shutdown() {
      try {
         this.destroyApp(true);
         this.notifyDestroyed();
      } catch (MIDletStateChangeException e) {
         e.printStackTrace();
      }

      instance = null;
   }

   public void pauseApp() {
      if (game != null) {
         game.hideNotify();
         game.showNotify();
      }

   }

   public void run() {
      loadAppProperties();
      if (game == null) {
         game = new Engine();
         display.setCurrent(game);
      }

      game.runLoop();
      this.shutdown();
   }

   public static void saveProgress() {
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         dos.write(encodeString(zedId));
         dos.write(encodeString(savedTextOne));
         dos.write(encodeString(savedTextTwo));
         dos.writeLong(lastPlayTime);
         dos.writeInt(savedSlot);
         writeRecord("ud", baos);
         dos.close();
         baos.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static void loadProgress() {
      try {
         DataInputStream dataIn = openRecord("ud");
         zedId = readString(dataIn);
         savedTextOne = readString(dataIn);
         savedTextTwo = readString(dataIn);
         lastPlayTime = dataIn.readLong();
         savedSlot = dataIn.readInt();
      } catch (Exception e) {
         zedId = "";
         savedTextOne = "";
         savedTextTwo = "";
         lastPlayTime = System.currentTimeMillis();
         savedSlot = -1;
         saveProgress();
      }

   }

   public static void loadAppProperties() {
      loadProgress();
      appVersion = instance.getAppProperty("MIDlet-Version");
      pwCu = instance.getAppProperty("pw_cu");
      if (pwCu == null) {
         pwCu = "NONE";
      }

      zedId = instance.getAppProperty("zedid");
      pgUrl = instance.getAppProperty("pg_url");
      String pgServer = instance.getAppProperty("pg2_server");
      String pgSocketPort = instance.getAppProperty("pg2_port");
      String flags = instance.getAppProperty("sflags");
      if (zedId != null && pgUrl != null) {
         flagsEnabled = true;
         flagTwo = true;
      }

      flagTwo = true;
      if (flags != null && flags.length() == 4) {
         if (flagsEnabled) {
            flagsEnabled = flags.charAt(0) == '1';
         }

         if (flags.charAt(1) == '1') {
            ;
         }

         flagThree = flags.charAt(2) == '1';
      }

      trimEnemyArray();
      buildUrl(0);
      gatewayUrl = buildUrl(1);
   }

   public static void trimEnemyArray() {
      short[] trimmedArray = new short[Engine.enemyLists[0].length];
      int lastIndex = 0;

      for(int i = 0; i < Engine.enemyLists[0].length; ++i) {
         trimmedArray[lastIndex] = Engine.enemyLists[0][i];
         ++lastIndex;
      }

      Engine.enemyLists[0] = trimmedArray;
   }

   public static String buildUrl(int type) {
      StringBuffer buff = new StringBuffer("http://");
      buff.append(pgUrl);
      buff.append("/pg/");
      switch(type) {
      case 0:
         buff.append("miext");
         break;
      case 1:
         buff.append("gw");
      }

      return buff.toString();
   }

   public static void writeRecord(String name, ByteArrayOutputStream baos) {
      replaceRecord(name, baos.toByteArray());

      try {
         baos.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   public static void replaceRecord(String recordName, byte[] data) {
      try {
         RecordStore rs = RecordStore.openRecordStore(recordName, true);
         RecordEnumeration re = rs.enumerateRecords(null, null, false);

         while(re.hasNextElement()) {
            rs.deleteRecord(re.nextRecordId());
         }

         byte[] encryptedData = encryptBytes(data);
         rs.addRecord(encryptedData, 0, encryptedData.length);
         rs.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static DataInputStream openRecord(String recordName) {
      try {
         RecordStore rs = RecordStore.openRecordStore(recordName, false);
         RecordEnumeration re = rs.enumerateRecords(null, null, false);
         byte[] decryptedData = decryptBytes(re.nextRecord());
         ByteArrayInputStream bais = new ByteArrayInputStream(decryptedData);
         DataInputStream dis = new DataInputStream(bais);
         rs.closeRecordStore();
         return dis;
      } catch (Exception e) {
         return null;
      }
   }

   public static String readString(DataInputStream dataIn) {
      try {
         int len = dataIn.readUnsignedByte();
         if (len <= 0) {
            return "";
         } else {
            byte[] buff = new byte[len];

            for(int i = 0; i < len; ++i) {
               buff[i] = dataIn.readByte();
            }

            return new String(buff, "UTF-8");
         }
      } catch (Exception e) {
         return "";
      }
   }

   public static byte[] encodeString(String val) {
      byte[] buff = null;
      if (val == null) {
         val = "";
      }

      try {
         buff = val.getBytes("UTF-8");
      } catch (Exception e) {
         buff = val.getBytes();
      }

      byte[] buff2 = new byte[buff.length + 1];
      buff2[0] = (byte)buff.length;

      for(int i = 0; i < buff.length; ++i) {
         buff2[i + 1] = buff[i];
      }

      return buff2;
   }

   static final byte[] encryptBytes(byte[] bytes) {
      int blocks = bytes.length / 8;
      if (bytes.length % 8 > 0) {
         ++blocks;
      }

      byte[] padded = new byte[blocks * 8];
      byte[] ciphertext = new byte[padded.length];
      System.arraycopy(bytes, 0, padded, 0, bytes.length);

      for(int i = 0; i < blocks; ++i) {
         System.arraycopy(teaBlock(padded, i * 8, false), 0, ciphertext, i * 8, 8);
      }

      return ciphertext;
   }

   // TEA over one 8-byte block, little-endian words
   static final byte[] teaBlock(byte[] bytes, int offset, boolean decrypt) {
      int v0 = bytes[offset++] & 255 | (bytes[offset++] & 255) << 8 | (bytes[offset++] & 255) << 16 | bytes[offset++] << 24;
      int v1 = bytes[offset++] & 255 | (bytes[offset++] & 255) << 8 | (bytes[offset++] & 255) << 16 | bytes[offset] << 24;
      int i = 32;
      if (decrypt) {
         int summ = -957401312;
         int delt = -1640531527;

         while(i-- > 0) {
            v1 -= (v0 << 4 ^ v0 >> 5) + v0 ^ summ + teaKey[summ >> 11 & 3];
            summ -= delt;
            v0 -= (v1 << 4 ^ v1 >> 5) + v1 ^ summ + teaKey[summ & 3];
         }
      } else {
         int summ = 0;
         int delt = -1640531527;

         while(i-- > 0) {
            v0 += (v1 << 4 ^ v1 >> 5) + v1 ^ summ + teaKey[summ & 3];
            summ += delt;
            v1 += (v0 << 4 ^ v0 >> 5) + v0 ^ summ + teaKey[summ >> 11 & 3];
         }
      }

      byte[] r = new byte[]{(byte)v0, (byte)(v0 >>> 8), (byte)(v0 >>> 16), (byte)(v0 >>> 24), (byte)v1, (byte)(v1 >>> 8), (byte)(v1 >>> 16), (byte)(v1 >>> 24)};
      return r;
   }

   public static byte[] decryptBytes(byte[] bytes) {
      byte[] plaintext = new byte[bytes.length];
      int blocks = bytes.length / 8;

      for(int i = 0; i < blocks; ++i) {
         System.arraycopy(teaBlock(bytes, i * 8, true), 0, plaintext, i * 8, 8);
      }

      return plaintext;
   }

   public static char charFromCode(int code) {
      switch(code) {
      case -8:
         return '\t';
      case -7:
         return '\u0001';
      case -6:
         return '\u0000';
      case -5:
         return '\u0002';
      case -4:
         return '\u0004';
      case -3:
         return '\u0003';
      case -2:
         return '\u0006';
      case -1:
         return '\u0005';
      default:
         return '\b';
      }
   }
}
