package com.x0.strai.frep;

import android.app.NotificationManager;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Export archive of a database file. The file holds a plain header, readable without the password,
 * then the database bytes, either as they are or encrypted:
 * "FREPDB" and a flag byte (1 = encrypted), the number of header pairs and each key and value as
 * UTF strings; for an encrypted body the PBKDF2 salt, iteration count and AES IV; the body length
 * and the body. An encrypted body (AES-256-CBC) is followed by its HMAC-SHA256, which tells a wrong
 * password apart. open reads the header; decryptTo writes the database to a file that getCache
 * opens and deleteOutput removes.
 */
public class EncryptedCache {
	private static final byte[] MAGIC = {'F', 'R', 'E', 'P', 'D', 'B'};
	private static final int ITERATIONS = 10000;
	private static int busyCount = 0;

	private final Context context;
	private DataInputStream input = null;	// positioned at the body after open
	private File source = null;
	private boolean encrypted = false;
	private HashMap<String, String> metadata = null;
	private byte[] salt, iv;
	private int iterations;
	private long bodyLength;
	private File output = null;
	private FingerDatabase cache = null;
	private volatile boolean cancelled = false;

	public EncryptedCache(Context context){
		this.context = context.getApplicationContext();
	}

	/**
	 * True while any archive is being written or read out.
	 */
	public static synchronized boolean isBusy(){
		return busyCount > 0;
	}

	private static synchronized void setBusy(boolean busy){
		busyCount += busy ? 1 : -1;
	}

	/**
	 * Reads the header of an archive; false when the file cannot be read or is no archive.
	 */
	public boolean open(File file){
		close();
		source = file;
		metadata = null;
		encrypted = false;
		try{
			input = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			byte[] magic = new byte[MAGIC.length];
			input.readFully(magic);
			if(!Arrays.equals(magic, MAGIC)){
				close();
				return false;
			}
			encrypted = input.readByte() == 1;
			HashMap<String, String> header = new HashMap<String, String>();
			int count = input.readInt();
			for(int i = 0; i < count; i++){
				String key = input.readUTF();
				header.put(key, input.readUTF());
			}
			if(encrypted){
				salt = new byte[16];
				input.readFully(salt);
				iterations = input.readInt();
				iv = new byte[16];
				input.readFully(iv);
			}
			bodyLength = input.readLong();
			metadata = header;
			return true;
		}catch(IOException e){
			close();
			return false;
		}
	}

	public boolean isEncrypted(){
		return encrypted;
	}

	/**
	 * The header pairs of the opened archive, or null when none was opened.
	 */
	public HashMap<String, String> getMetadata(){
		return metadata;
	}

	/**
	 * Writes the database of the opened archive to out. A wrong or missing password for an
	 * encrypted archive, a cancel or a read error returns false and leaves no file.
	 */
	public boolean decryptTo(File out, String password){
		if(input == null || out == null) return false;
		if(encrypted && (password == null || password.length() == 0)) return false;
		setBusy(true);
		boolean result = false;
		OutputStream os = null;
		try{
			os = new BufferedOutputStream(new FileOutputStream(out));
			if(encrypted){
				byte[][] keys = deriveKeys(password, salt, iterations);
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys[0], "AES"),
						new IvParameterSpec(iv));
				Mac mac = Mac.getInstance("HmacSHA256");
				mac.init(new SecretKeySpec(keys[1], "HmacSHA256"));
				if(copyBody(input, os, bodyLength, cipher, mac, true, null, null, 0, 0, 0)){
					byte[] stored = new byte[32];
					input.readFully(stored);
					// a wrong password fails the tag; out is then deleted below
					if(MessageDigest.isEqual(stored, mac.doFinal())){
						os.write(cipher.doFinal());
						result = true;
					}
				}
			}else{
				result = copyBody(input, os, bodyLength, null, null, false, null, null, 0, 0, 0);
			}
		}catch(IOException e){
			result = false;
		}catch(GeneralSecurityException e){
			result = false;
		}finally{
			result = closeQuietly(os) && result;
			setBusy(false);
		}
		open(source);
		if(result){
			if(output != null && output.getAbsoluteFile().equals(out.getAbsoluteFile())) output = null;
			deleteOutput();
			output = out;
		}else{
			out.delete();
		}
		return result;
	}

	/**
	 * Writes srcDb to dest as an archive with the given header. A null or empty password writes the
	 * body as it is. Progress goes from progMin to progMax in the notification when both
	 * notification arguments are given. A cancel or an error removes dest and returns false.
	 */
	public boolean exportTo(File dest, HashMap<String, String> header, File srcDb, String password,
	                        NotificationManager progressNotif, NotificationBuilder.Builder progressBar,
	                        int notifId, int progMin, int progMax){
		if(dest == null || srcDb == null || !srcDb.canRead()) return false;
		boolean encrypt = password != null && password.length() > 0;
		setBusy(true);
		boolean result = false;
		InputStream is = null;
		DataOutputStream os = null;
		try{
			is = new BufferedInputStream(new FileInputStream(srcDb));
			os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dest)));
			os.write(MAGIC);
			os.writeByte(encrypt ? 1 : 0);
			os.writeInt(header == null ? 0 : header.size());
			if(header != null){
				for(Map.Entry<String, String> entry : header.entrySet()){
					os.writeUTF(entry.getKey());
					os.writeUTF(entry.getValue() == null ? "" : entry.getValue());
				}
			}
			long length = srcDb.length();
			if(encrypt){
				SecureRandom random = new SecureRandom();
				byte[] newSalt = new byte[16];
				byte[] newIv = new byte[16];
				random.nextBytes(newSalt);
				random.nextBytes(newIv);
				os.write(newSalt);
				os.writeInt(ITERATIONS);
				os.write(newIv);
				byte[][] keys = deriveKeys(password, newSalt, ITERATIONS);
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys[0], "AES"),
						new IvParameterSpec(newIv));
				Mac mac = Mac.getInstance("HmacSHA256");
				mac.init(new SecretKeySpec(keys[1], "HmacSHA256"));
				// PKCS5 padding always adds 1 to 16 bytes
				os.writeLong((length / 16 + 1) * 16);
				if(copyBody(is, os, length, cipher, mac, false, progressNotif, progressBar, notifId,
						progMin, progMax)){
					byte[] last = cipher.doFinal();
					mac.update(last);
					os.write(last);
					os.write(mac.doFinal());
					result = true;
				}
			}else{
				os.writeLong(length);
				result = copyBody(is, os, length, null, null, false, progressNotif, progressBar, notifId,
						progMin, progMax);
			}
		}catch(IOException e){
			result = false;
		}catch(GeneralSecurityException e){
			result = false;
		}finally{
			closeQuietly(is);
			result = closeQuietly(os) && result;
			setBusy(false);
		}
		if(!result && dest.isFile()) dest.delete();
		return result;
	}

	/**
	 * True when a database has been written out by decryptTo and not deleted yet.
	 */
	public boolean hasOutput(){
		return output != null && output.exists();
	}

	/**
	 * Opens the written-out database, or null when there is none.
	 */
	public FingerDatabase getCache(){
		if(!hasOutput()) return null;
		if(cache == null) cache = FingerDatabase.openAt(context, output.getAbsolutePath());
		return cache;
	}

	/**
	 * Closes and removes the written-out database and its journal.
	 */
	public void deleteOutput(){
		if(cache != null) cache.closeIfOpen();
		cache = null;
		if(output != null){
			output.delete();
			new File(output.getPath() + "-journal").delete();
		}
		output = null;
	}

	/**
	 * Releases the opened archive; a written-out database stays until deleteOutput.
	 */
	public void close(){
		closeQuietly(input);
		input = null;
	}

	/**
	 * Stops a running decryptTo or exportTo at its next block.
	 */
	public void cancel(){
		cancelled = true;
	}

	private static byte[][] deriveKeys(String password, byte[] salt, int iterations)
			throws GeneralSecurityException{
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt,
				iterations, 512)).getEncoded();
		return new byte[][]{Arrays.copyOfRange(key, 0, 32), Arrays.copyOfRange(key, 32, 64)};
	}

	/**
	 * Copies length bytes, through the cipher when given. The mac is fed with the encrypted side:
	 * what is read when decrypting, what is written when encrypting. Returns false on a cancel.
	 */
	private boolean copyBody(InputStream is, OutputStream os, long length, Cipher cipher, Mac mac,
	                         boolean macInput, NotificationManager progressNotif,
	                         NotificationBuilder.Builder progressBar, int notifId, int progMin,
	                         int progMax) throws IOException{
		byte[] buffer = new byte[65536];
		long done = 0;
		int lastProgress = -1;
		while(done < length){
			if(cancelled) return false;
			int read = is.read(buffer, 0, (int)Math.min(buffer.length, length - done));
			if(read < 0) throw new EOFException();
			if(cipher != null){
				byte[] part = cipher.update(buffer, 0, read);
				if(mac != null && macInput) mac.update(buffer, 0, read);
				else if(mac != null && part != null) mac.update(part);
				if(part != null) os.write(part);
			}else{
				os.write(buffer, 0, read);
			}
			done += read;
			int progress = progMin + (int)((progMax - progMin) * done / length);
			if(progressNotif != null && progressBar != null && progress != lastProgress){
				progressBar.setProgress2(100, progress, false);
				progressNotif.notify(notifId, progressBar.build2());
				lastProgress = progress;
			}
		}
		return true;
	}

	private static boolean closeQuietly(java.io.Closeable stream){
		if(stream == null) return true;
		try{
			stream.close();
			return true;
		}catch(IOException e){
			return false;
		}
	}
}
