/*
 * Reads the start of a file into a shared static buffer and splits it into 512-byte chunks,
 * recording each chunk's size and a zero after the last. All state is static and overwritten by
 * each loadFile call, so callers read chunks, chunkSizes and length only after it returns.
 */
package aldaria.etc.obu.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

public class FileChunker {

	public static byte[] buffer = new byte[512 * 1024];

	public static byte[][] chunks = null;

	// one entry more than chunks, for the end marker after a full 512 KiB
	public static int[] chunkSizes = new int[1024 + 1];

	public static int length = 0;

	static {
		chunks = new byte[1024][512];
	}

	public static int loadFile(String path,int flag) {

		File file = new File(path);
		FileInputStream is = null;
		try {
			is = new FileInputStream(file);

			// A single read call fills at most 512 KiB; an empty file returns -1, so the loop
			// below never runs and chunkSizes[0] stays 0.
			length = is.read(buffer);

			byte part = buffer[0];
			System.out.println(part);
			System.out.println(Integer.toBinaryString(part));

			Arrays.fill(chunkSizes, 0);

			int i;
			// Example: length 1300 gives chunks of 512, 512 and 276 bytes at i = 0, 1 and 2, and
			// the loop exits with i = 3.
			for (i =0;i * 512 < length;i ++){

				//判断是否是最后一块
				int chunkSize  =  ((i + 1) * 512) <= length ? 512 : length - i * 512;

				System.arraycopy(buffer,i * 512, chunks[i], 0, chunkSize);
				chunkSizes[i] = chunkSize;

			}

			// A full 512 KiB read fills all 1024 chunks and leaves i at 1024, which is why
			// chunkSizes has one extra slot.
			chunkSizes[i] = 0;


		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}



		// Returns 0 whether or not the read worked; failures only print a stack trace.
		return 0;
	}


	public static boolean  fileExists(String path){
		File f = new File(path);
		if(f.exists())
			return true;
		return false;
	}
}
