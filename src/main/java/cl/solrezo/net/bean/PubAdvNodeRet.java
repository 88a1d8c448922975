/*
 * Reply wrapper that should be read through its getters, since the public fields may still be
 * null.
 */
package cl.solrezo.net.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * /app/getnotes.php 的应答。
 */
public class PubAdvNodeRet {
	public Integer ret;
	public List<NoteItem> notes;

	/**
	 * 没有ret时返回-1, 按失败处理。
	 */
	public int getRet() {
		return ret == null ? -1 : ret;
	}
	/**
	 * 没有notes时返回空列表。
	 */
	public List<NoteItem> getNotes() {
		// The empty list is new on each call, so items added to it are not kept.
		return notes == null ? new ArrayList<NoteItem>() : notes;
	}
}
