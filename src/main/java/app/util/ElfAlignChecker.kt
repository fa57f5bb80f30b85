/*
 * Opens the installed APK as a zip and, for each entry whose name passes a prefix and suffix test,
 * parses the entry as a 64-bit AArch64 ELF file. It then checks whether any PT_LOAD program header
 * has a p_align that is a multiple of 0x4000. Results go into one CollectionBundle keyed by entry
 * name: passing entries go to items; entries with no passing segment go to pending, with a message
 * in index; entries rejected early go to index or extras. The read helpers take absolute offsets
 * and rely on scanApk having set the buffer's byte order first.
 */
package app.util

import android.content.Context
import android.util.Log
import strings.StringDecryptor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipFile

/**
 * 扫描 APK 内 ELF 库的 PT_LOAD 段 p_align，检查是否按 16KB (0x4000) 对齐并记录结果。
 */
object ElfAlignChecker {
	@JvmField
	val TAG = StringDecryptor.decrypt("", "")

	/**
	 * Runs on the caller's thread and reads each matching entry fully into memory. An exception
	 * while parsing one entry is recorded and the loop moves on to the next.
	 */
	fun scanApk(context:Context):CollectionBundle {
		val bundle = CollectionBundle()
		val apk = context.applicationInfo.sourceDir
		Log.d(TAG, StringDecryptor.decrypt("", "") + apk)
		ZipFile(apk).use {
			val e = it.entries()
			while (e.hasMoreElements()) {
				val entry = e.nextElement() ?: continue
				if (!entry.name.startsWith(StringDecryptor.decrypt("", "")) || !entry.name.endsWith(StringDecryptor.decrypt("", ""))) continue
				Log.d(TAG, StringDecryptor.decrypt("", "") + entry.name + StringDecryptor.decrypt("", "") + entry.size + StringDecryptor.decrypt("", ""))
				it.getInputStream(entry).use {
					try {
						val data = it.readBytes()
						// 0x40 is the ELF64 header size, so every fixed-offset header read below
						// stays inside the buffer.
						if (data.size < 0x40) {
							val msg = StringDecryptor.decrypt("", "")
							bundle.index[entry.name] = msg
							Log.w(TAG, entry.name + StringDecryptor.decrypt("", "") + msg)
							return@use
						}
						val buf = ByteBuffer.wrap(data)

						// e_ident[EI_DATA] == 2 表示大端
						val dataEncoding = buf.get(5).toInt() and 0xFF
						// EI_DATA is checked before the magic bytes, because byte order must be
						// set before any multi-byte read.
						val order = when (dataEncoding) {
							1 -> ByteOrder.LITTLE_ENDIAN
							2 -> ByteOrder.BIG_ENDIAN
							else -> {
								val msg = StringDecryptor.decrypt("", "") + dataEncoding.toString(16)
								bundle.extras[entry.name] = msg
								Log.w(TAG, entry.name + StringDecryptor.decrypt("", "") + msg)
								return@use
							}
						}
						buf.order(order)
						Log.d(TAG, StringDecryptor.decrypt("", "") + order)

						if (!isElfHeader(buf)) {
							val msg = StringDecryptor.decrypt("", "")
							bundle.extras[entry.name] = msg
							Log.w(TAG, entry.name + StringDecryptor.decrypt("", "") + msg)
							return@use
						}
						Log.d(TAG, StringDecryptor.decrypt("", ""))

						// e_machine == EM_AARCH64 (183 = 0xB7)
						val machine = readMachine(buf)
						if (machine != 0xB7) {
							val msg = StringDecryptor.decrypt("", "") + machine.toString(16) + ')'
							bundle.extras[entry.name] = msg
							Log.w(TAG, entry.name + StringDecryptor.decrypt("", "") + msg)
							return@use
						}
						Log.d(TAG, StringDecryptor.decrypt("", ""))

						// These are the ELF64 e_phoff, e_phentsize and e_phnum fields. The masks
						// make the 16-bit counts unsigned.
						val phoff = readUnsignedLong(buf, 0x20)
						val phentsize = buf.getShort(0x36).toInt() and 0xFFFF
						val phnum = buf.getShort(0x38).toInt() and 0xFFFF
						Log.d(TAG, StringDecryptor.decrypt("", ""))
						Log.d(TAG, StringDecryptor.decrypt("", "") + phoff)
						Log.d(TAG, StringDecryptor.decrypt("", "") + phentsize)
						Log.d(TAG, StringDecryptor.decrypt("", "") + phnum)
						if (phoff == 0L || phentsize == 0 || phnum == 0) {
							val msg = StringDecryptor.decrypt("", "")
							bundle.index[entry.name] = msg
							Log.e(TAG, entry.name + StringDecryptor.decrypt("", "") + msg)
							return@use
						}

						val ptLoadList = mutableListOf<Long>()

						for (i in 0 until phnum) {
							// For example, phoff 64, phentsize 56 and i 3 give 64 + 168 = 232.
							val toffL = phoff + i * phentsize
							// p_align 位于 toff + 48
							if (toffL > Int.MAX_VALUE.toLong()) {
								val msg = StringDecryptor.decrypt("", "") + toffL
								bundle.extras[entry.name] = msg
								Log.w(TAG, entry.name + StringDecryptor.decrypt("", "") + msg)
								continue
							}

							val toff = toffL.toInt()
							val ptypeOff = toff
							val palignOff = toff + 48
							// An ELF64 program header is 56 bytes, with p_align in its last 8
							// bytes, so truncated headers are skipped.
							if (toff + 56 > buf.capacity()) {
								Log.w(TAG, entry.name + StringDecryptor.decrypt("", "") + i + StringDecryptor.decrypt("", ""))
								continue
							}

							val ptype = readUnsignedInt(buf, ptypeOff)
							// A p_type of 1 is PT_LOAD; other segment types are ignored.
							if (ptype == 1L) {
								val palign = readUnsignedLong(buf, palignOff)
								ptLoadList.add(palign)
								val palignHex = palign.toString(16)
								Log.d(
									TAG,
									StringDecryptor.decrypt("", "") + i + StringDecryptor.decrypt("", "") + palign + StringDecryptor.decrypt("", "") + palignHex + ')'
								)
								// 0x4000 and 0x10000 pass, while 0x1000 fails. The first passing
								// PT_LOAD ends the entry, and later headers are not read.
								if (palign >= 0x4000L && palign % 0x4000L == 0L) {
									Log.d(
										TAG,
										StringDecryptor.decrypt("", "") + i + StringDecryptor.decrypt("", "") + palign + StringDecryptor.decrypt("", "")
									)
									bundle.items.add(entry.name)
									Log.d(TAG, StringDecryptor.decrypt("", "") + entry.name + StringDecryptor.decrypt("", ""))
									return@use
								} else {
									Log.v(TAG, StringDecryptor.decrypt("", "") + palign + StringDecryptor.decrypt("", ""))
								}
							}
						}
						// This is reached when no PT_LOAD passed, including when there were none.
						// In that case the message lists every p_align seen, or nothing.
						bundle.pending.add(entry.name)
						val mns = StringDecryptor.decrypt("", "") + ptLoadList.joinToString()
						bundle.index[entry.name] = mns
						Log.e(TAG, StringDecryptor.decrypt("", "") + entry.name + StringDecryptor.decrypt("", "") + mns)
						return@use
					} catch (e:Exception) {
						val msg = e.message ?: StringDecryptor.decrypt("", "")
						bundle.index[entry.name] = msg
						Log.e(TAG, entry.name + StringDecryptor.decrypt("", "") + msg, e)
					}
				}
			}
		}
		Log.d(TAG, StringDecryptor.decrypt("", "") + bundle.totalCount() + StringDecryptor.decrypt("", "") + bundle.items.size + StringDecryptor.decrypt("", "") + bundle.pending.size)
		if (bundle.pending.isNotEmpty()) {
			Log.e(TAG, StringDecryptor.decrypt("", ""))
			bundle.pending.forEach { Log.e(TAG, StringDecryptor.decrypt("", "") + it) }
		}
		return bundle
	}

	/**
	 * Uses single-byte reads, so the result does not depend on byte order. It checks the magic
	 * bytes and EI_CLASS 2, which marks 64-bit.
	 */
	fun isElfHeader(buf:ByteBuffer):Boolean {
		val b0 = buf.get(0).toInt() and 0xFF
		val b1 = buf.get(1).toInt() and 0xFF
		val b2 = buf.get(2).toInt() and 0xFF
		val b3 = buf.get(3).toInt() and 0xFF
		val cls = buf.get(4).toInt() and 0xFF
		return (b0 == 0x7F && b1 == 'E'.code && b2 == 'L'.code && b3 == 'F'.code) && (cls == 2)   // ELFCLASS64
	}

	fun readMachine(buf:ByteBuffer):Int {
		// e_machine at 0x12
		return buf.getShort(0x12).toInt() and 0xFFFF
	}

	fun readUnsignedInt(buf:ByteBuffer, offset:Int):Long {
		return buf.getInt(offset).toLong() and 0xFFFF_FFFFL
	}

	/**
	 * Each getInt already honours the buffer order, so only the order of the two words needs
	 * choosing. For example, little-endian bytes 00 40 00 00 00 00 00 00 give lo 0x4000 and hi 0,
	 * so the result is 0x4000.
	 */
	fun readUnsignedLong(buf:ByteBuffer, offset:Int):Long {
		val order = buf.order()
		// Use two unsigned int reads and combine according to endianness
		val lo = buf.getInt(offset).toLong() and 0xFFFF_FFFF
		val hi = buf.getInt(offset + 4).toLong() and 0xFFFF_FFFF
		return if (order == ByteOrder.LITTLE_ENDIAN) {
			// little endian: low 32 bits then high 32
			(hi shl 32) or lo
		} else {
			// big endian: first word is the most significant
			(lo shl 32) or hi
		}
	}
}
