/*
 * Stores one count with its date and an optional Integer hour, as a bean for JAXB and GWT RPC.
 * count is a primitive long that starts at 0 and cannot be null, while date and hour can be null.
 * equals and hashCode use all three fields.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.util.Date;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class StatData implements IsSerializable {

	private Date date;
	private Integer hour;
	private long count;

	public StatData() {
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Integer getHour() {
		return hour;
	}

	public void setHour(Integer hour) {
		this.hour = hour;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	@Override
	public int hashCode() {
		// count is boxed to Long, whose hash is (int)(count ^ (count >>> 32)). For count 5 with
		// date and hour null: 31, then 961, then 31 * 961 + 5 = 29796.
		return Objects.hash(date, hour, count);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		StatData other = (StatData) obj;
		return Objects.equals(date, other.date)
				&& Objects.equals(hour, other.hour)
				&& count == other.count;
	}

	@Override
	public String toString() {
		return "StatData [date=" + date + ", hour=" + hour + ", count=" + count + "]";
	}

}
