package spatialindex.setting;

import java.util.HashMap;

/**
 * Named settings handed to a storage manager or a tree.
 */
public class PropertySet {
	private final HashMap<String, Object> m_properties = new HashMap<String, Object>();

	public void setProperty(String name, Object value) {
		m_properties.put(name, value);
	}

	public Object getProperty(String name) {
		// Returns null for a name never set; RTree relies on this for IndexIdentifier.
		return m_properties.get(name);
	}
}
