/*
 * Holds the answer body of a REST call and writes it to the servlet response as UTF-8 JSON.
 * Handlers fill data, success and messages, then call stream2Json, which needs a response set
 * through the constructor or setResp beforehand. Fields marked transient carry the servlet objects
 * and content type and are kept out of the JSON by Jackson.
 */
package components.common.backend;

import components.common.mapper.JSONMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The JSON answer of a REST call. */
public class JSONResult<T> {
	public List<T> data = new ArrayList<>();
	public boolean success;
	public String message;
	public String nestedMessage;
	public int total;
	public String fileName;
	/** null: application/json */
	public transient String contentType;
	private transient HttpServletRequest req;
	private transient HttpServletResponse resp;

	public JSONResult() {
	}

	public JSONResult(HttpServletRequest req, HttpServletResponse resp) {
		this.req = req;
		this.resp = resp;
	}

	public void setReq(HttpServletRequest req) {
		this.req = req;
	}

	public void setResp(HttpServletResponse resp) {
		this.resp = resp;
	}

	/** data becomes a copy of the list, or a list of the single object. */
	@SuppressWarnings("unchecked")
	public void setData(Object data) {
		// A List argument is copied, so later changes to the caller's list do not show. Any other
		// argument, null included, becomes a one-element list: setData(null) gives [null].
		this.data = new ArrayList<>(data instanceof List ? (List<T>) data : Collections.singletonList((T) data));
	}

	@SuppressWarnings("unchecked")
	public void addData(Object item) {
		data.add((T) item);
	}

	/** total is the data size unless set. */
	public void stream2Json() throws Exception {
		// Zero means unset, so a deliberately set total of 0 is also replaced by the list size.
		if (total == 0)
			total = data.size();
		// The JSON is made into bytes first, so the content length counts bytes, not characters;
		// "ü" is two bytes.
		byte[] json = JSONMapper.toJSON(this).getBytes(StandardCharsets.UTF_8);
		// Headers must be set before the body is written, because the response may be committed
		// once output starts.
		resp.setContentType((contentType != null ? contentType : "application/json") + ";charset=UTF-8");
		resp.setContentLength(json.length);
		resp.getOutputStream().write(json);
	}
}
