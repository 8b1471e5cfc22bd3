/*
 * Turns lists of posts and lists of replies into byte arrays with Java object serialization and
 * back again. serialize and deserialize work on PostBean lists, and serializeComments and
 * deserializeComments do the same for PostReplyBean lists. Bytes made by one method of a pair are
 * read back by its partner. Every method swallows its checked exceptions and returns null, so
 * callers must treat null as a failed conversion.
 */
package dorlavo.solomo.qinmi.bbs.database;

import dorlavo.solomo.qinmi.bbs.bean.PostBean;
import dorlavo.solomo.qinmi.bbs.bean.PostReplyBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class SerializableInterface {

	public static byte[] serialize(ArrayList<PostBean> mList) {
		byte[] data = null;
		ObjectOutputStream oos;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(mList);
			// Closing the object stream before toByteArray flushes its buffered block data into
			// baos, so the returned bytes hold the whole stream.
			oos.close();
			baos.close();
			data = baos.toByteArray();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<PostBean> deserialize(byte[] data) {
		ArrayList<PostBean> mList = null;
		ObjectInputStream ois;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			ois = new ObjectInputStream(bais);
			// The cast checks only that the object is an ArrayList. Element types are not verified
			// here, so a list holding other objects fails later, where an element is used.
			mList = (ArrayList<PostBean>) ois.readObject();
			ois.close();
			bais.close();
		} catch (ClassNotFoundException e) {
		} catch (IOException e) {
		}
		return mList;
		
	}

	public static byte[] serializeComments(ArrayList<PostReplyBean> mList) {
		byte[] data = null;
		ObjectOutputStream oos;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(mList);
			oos.close();
			baos.close();
			data = baos.toByteArray();

		} catch (IOException e) {
		}
		return data;
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<PostReplyBean> deserializeComments(byte[] data) {
		ArrayList<PostReplyBean> mList = null;
		ObjectInputStream ois;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			ois = new ObjectInputStream(bais);
			mList = (ArrayList<PostReplyBean>) ois.readObject();
			ois.close();
			bais.close();
		} catch (ClassNotFoundException e) {
		} catch (IOException e) {
		}
		return mList;
	}
}
