/*
 * Reads a node tree and its related data (properties, operators, group members, addresses, device
 * and alarm details) from a JDBC database for the web layer. One lazily created instance loads
 * connection settings from a properties resource and loads the driver class. On each request
 * thread, call startRequest to open a non-autocommit connection kept in a thread-local, then run
 * any query methods, then call endRequest to commit and close it. Nodes are built by
 * getNodeFromResultSet. deepCheck and makeQualificationPath walk up the tree through findParent,
 * which uses a map supplied by the caller as a cache of nodes by id. SQLExceptions are rethrown
 * wrapped in NetIISSqlException.
 */
package yu.ac.bg.rcub.netiis.external.sql;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import yu.ac.bg.rcub.netiis.external.model.Alarm;
import yu.ac.bg.rcub.netiis.external.model.Device;
import yu.ac.bg.rcub.netiis.external.model.Node;
import yu.ac.bg.rcub.netiis.external.model.User;

/**
 * Utility za rad sa bazom. 
 * Koordiniše sve zahteve iz web sloja vezane za bazu podataka.
 */
public class SqlUtil {
	
	/**
	 * Each thread holds its own connection, shared by every query method on that thread. It exists
	 * only between startRequest and endRequest, and checkConnection rejects any query outside that
	 * window.
	 */
	private static final ThreadLocal<Connection> utilConnection = new ThreadLocal<Connection>();
	
	/**
	 * Used as the JDBC URL in startRequest. These four settings are read once in the constructor
	 * and never change afterwards.
	 */
	private String server = null;
	private String username = null;
	private String password = null;
	private String driver = null;
	
	
	/**
	 * Shared by all threads. Only the connection differs per thread, so the instance itself keeps
	 * no per-request state.
	 */
	private static SqlUtil instance;
	
	/**
	 * The resource name is resolved relative to this class's package, so Sql.properties must sit
	 * beside this class on the classpath.
	 */
	private SqlUtil() throws ClassNotFoundException, IOException {
		 Properties properties = new Properties();
		 try (InputStream is = this.getClass().getResourceAsStream("Sql.properties")) {
			 properties.load(is);
		 }
		 server = properties.getProperty("database.server");
		 username = properties.getProperty("database.username");
		 password = properties.getProperty("database.password");
		 driver = properties.getProperty("database.driver");
		 // Loading the driver class here lets DriverManager find it in startRequest. An unknown
		 // class name fails at this point with ClassNotFoundException, which getInstance wraps.
		 Class.forName(driver);    
	}
	
	/**
	 * Vraća instancu za komunikaciju sa bazom.
	 */
	public static synchronized SqlUtil getInstance() {
		// The method is synchronized, so concurrent first calls build only one instance. If
		// construction fails, instance stays null and the next call tries again.
		if(instance == null) {
			try {
				instance = new SqlUtil();
			} catch (ClassNotFoundException e) {
				throw new NetIISSqlException(e);
			} catch (IOException e) {
				throw new NetIISSqlException(e);
			}
		}
		return instance;
	}
	
	/**
	 * Čuva konekciju za ceo zahtev web sloja.
	 * @throws NetIISSqlException
	 */
	public void startRequest() throws NetIISSqlException {
		try {
			// With auto-commit off, every statement run during the request belongs to one
			// transaction, which is committed only in endRequest.
			utilConnection.set(DriverManager.getConnection(server, username, password));
			utilConnection.get().setAutoCommit(false);			
		} catch (SQLException e) {
			throw new NetIISSqlException(e);
		}
	}
	
	/**
	 * Oslobađa konekciju.  
	 */
	public void endRequest() {
		// Calling endRequest without a prior startRequest on this thread is an error rather than a
		// silent no-op.
		if(utilConnection.get() != null) {
			try {
				// Commit must come before close. The connection is then closed and removed even if
				// the commit fails, so later queries fail in checkConnection instead of using it.
				try {
					utilConnection.get().commit();
				} finally {
					Connection connection = utilConnection.get();
					utilConnection.remove();
					connection.close();
				}
			} catch (SQLException e) {
				throw new NetIISSqlException(e);
			}
		} else {
			throw new NetIISSqlException("Call SqlUtil#startRequest() first!");
		}
	}
	
	/**
	 * Metoda koja vraca sve elemente ciji se tag zavrsava na type.
	 */
	public List<Node> getAllNodesByType(String type) {
		checkConnection();
		List<Node> resultList = new ArrayList<Node>();
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			// The pattern "%" + type matches tags ending in type. For example, "monitor" matches
			// both "ping.monitor" and "snmp.monitor". Any % or _ inside type also acts as a
			// wildcard. substring_index(..., -1) keeps the text after the last dot, so a parentID
			// of "node.42" gives parent_id "42".
			ps = utilConnection.get().prepareStatement("SELECT nodekey, name, tag, description, deleted, recycle, active, substring_index(parentID,'.',-1) as parent_id FROM node WHERE tag LIKE ?");
			ps.setString(1, "%" + type);
			rs = ps.executeQuery();
			
			while(rs.next()) {
				Node tempNode = getNodeFromResultSet(rs);
				resultList.add(tempNode);
			}
		} catch (SQLException e) {
			throw new NetIISSqlException(e);
		} finally {
			try {
				if(rs != null) {
					rs.close();
				}
				if(ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				throw new NetIISSqlException(e);
			}
		}
		
	
		return resultList;
	}
	
	/**
	 * Metoda za dohvatanje svih elemenata tipa type čiji naziv liči na name.
	 */
	public List<Node> getAllNodesByNameAndType(String name, String type) {
		checkConnection();
		List<Node> resultList = new ArrayList<Node>();
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			// The tag must end with type, and the name may contain the given text anywhere. For
			// example, name "sw" matches "core-switch" (the match is "%sw%").
			ps = utilConnection.get().prepareStatement("SELECT name, nodekey, tag, description, deleted, recycle, active, substring_index(parentID,'.',-1) as parent_id FROM node WHERE tag LIKE ? AND name like ?");
			ps.setString(1, "%" + type);
			ps.setString(2, "%" + name + "%");
			rs = ps.executeQuery();
			
			while(rs.next()) {
				Node tempNode = getNodeFromResultSet(rs);
				resultList.add(tempNode);
			}
		} catch (SQLException e) {
			throw new NetIISSqlException(e);
		} finally {
			try {
				if(rs != null) {
					rs.close();
				}
				if(ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				throw new NetIISSqlException(e);
			}
		}
		
	
		return resultList;
	}
	
	/**
	 * Returns null when no row has this key. If several rows match, only the first is used. SELECT
	 * * is safe here because getNodeFromResultSet reads columns by label and ignores the extra
	 * ones.
	 */
	public Node getNodeById(int id) {
		checkConnection();
		Node resultNode = null;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = utilConnection.get().prepareStatement("SELECT *, substring_index(parentID,'.',-1) as parent_id from node WHERE nodeKey = ?");
			ps.setInt(1, id);
			rs = ps.executeQuery();
			
			if(rs.next()) {
				resultNode = getNodeFromResultSet(rs);
			}
		} catch (SQLException e) {
			throw new NetIISSqlException(e);
		} finally {
			try {
				if(rs != null) {
					rs.close();
				}
				if(ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				throw new NetIISSqlException(e);
			}
		}
		return resultNode;
	}
	
	/**
	 * Metoda koja vraca svu neposrednu decu datog cvora.
	 * @param node
	 */
	public List<Node> getNodeChildren(Node node) {
		checkConnection();
		List<Node> resultList = new ArrayList<Node>();
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = utilConnection.get().prepareStatement("SELECT *, substring_index(parentID,'.',-1) as parent_id from node WHERE parentID like ?");
			// Children store their parent as "<prefix>.<id>". The leading dot in the pattern means
			// id 42 matches "x.42" but not "x.142".
			ps.setString(1, "%."+node.getId());
			rs = ps.executeQuery();	
			
			while( rs.next() ) {
				Node tempNode = getNodeFromResultSet(rs);
				resultList.add(tempNode);
			}
		} catch (SQLException e) {
			throw new NetIISSqlException(e);
		} finally {
			try {
				if(rs != null) {
					rs.close();
				}
				if(ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				throw new NetIISSqlException(e);
			}
		}
		
		return resultList;
	}
	
	/**
	 * Metoda koja vraca "property" asociranog modela (u formi kljuc-vrednost).
	 * @param node
	 */
	public Map<String, String> getNodeProperties(Node node) {
		checkConnection();
		String name;
		String value;
		
		Map<String, String> nodeProperties = new HashMap<String, String>();
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = utilConnection.get().prepareStatement("SELECT name, value FROM property where id like ?");
			// Property ids use the same "<prefix>.<id>" suffix matching as children. Names are
			// trimmed, rows with a null name are skipped, and a repeated name keeps the value from
			// the last row read.
			ps.setString(1, "%." + node.getId());
			rs = ps.executeQuery();
			
			while(rs.next()) {
				name = rs.getString("name");
				value = rs.getString("value");
				if(name == null) {
					continue;
				}
				nodeProperties.put(name.trim(), value);
			}
		} catch (SQLException e) {
			throw new NetIISSqlException(e);
		} finally {
			try {
				if(rs != null) {
					rs.close();
				}
				if(ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				throw new NetIISSqlException(e);
			}
		}
		return nodeProperties;
	}
	
	/**
	 * Root properties are stored under the literal id "root", not under a node key, so exact
	 * equality is used instead of the suffix pattern.
	 */
	public Map<String, String> getPropertiesForRoot() {
		checkConnection();
		String name;
		String value;
		
		Map<String, String> nodeProperties = new HashMap<String, String>();
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = utilConnection.get().prepareStatement("SELECT name, value FROM property where id = ?");
			ps.setString(1, "root");
			rs = ps.executeQuery();
			
			while(rs.next()) {
				name = rs.getString("name");
				value = rs.getString("value");
				if(name == null) {
					continue;
				}
				nodeProperties.put(name.trim(), value);
			}
		} catch (SQLException e) {
			throw new NetIISSqlException(e);
		} finally {
			try {
				if(rs != null) {
					rs.close();
				}
				if(ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				throw new NetIISSqlException(e);
			}
		}
		return nodeProperties;
	}
	
	
	/**
	 * Vraća korisnika koji odgovara datom čvoru.
	 * @param n
	 */
	public User getUserFromNode(Node n) {
		// Returns null when the node has no operator row, and throws when it has more than one.
		checkConnection();
		
		User user = null;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = utilConnection.get().prepareStatement("SELECT email, phone FROM operator where nodeKey = ?");
			ps.setInt(1, n.getId());
			rs = ps.executeQuery();
			
			if(rs.next()) {
				String email = rs.getString("email");
				String phone = rs.getString("phone");
				
				user = new User(n);
				user.setEmail(email);
				user.setPhone(phone);
			}
			
			// A second row means the nodeKey is not unique in operator. The exception is raised
			// inside try, so the finally block still closes the statement.
			if(rs.next()) {
				throw new NetIISSqlException("More than one user with nodeKey " + n.getId() + "!!!!!!");
			}
		} catch (SQLException e) {
			throw new NetIISSqlException(e);
		} finally {
			try {
				if(rs != null) {
					rs.close();
				}
				if(ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				throw new NetIISSqlException(e);
			}
		}
		return user;
	}
	
	/**
	 * Vraća korisnike koji su članovi date korisničke grupe.
	 * @param usergroup
	 */
	public List<User> getUsergroupMembers(Node usergroup) {
		checkConnection();
		
		List<User> members = new ArrayList<User>();
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		PreparedStatement psGetNode = null;
		ResultSet rsGetNode = null;
		
		try {
			// psGetNode is prepared once and re-executed for each member. Under JDBC, re-executing
			// a statement closes its previous ResultSet, so only the last rsGetNode is closed in
			// finally.
			psGetNode = utilConnection.get().prepareStatement("SELECT nodekey, name, tag, description, deleted, recycle, active, substring_index(parentID,'.',-1) as parent_id FROM node WHERE nodeKey = ?");
		
			// memberID is stored as "<prefix>.<key>". The last segment is read as an int and used
			// as the member's node key.
			ps = utilConnection.get().prepareStatement("SELECT SUBSTRING_INDEX(memberID, '.', -1) FROM usergroupmember m WHERE m.usergroupKey = ?");
			ps.setInt(1, usergroup.getId());
			rs = ps.executeQuery();
			
			while(rs.next()) {
				int memberId = rs.getInt(1);
				
				psGetNode.setInt(1, memberId);
				rsGetNode = psGetNode.executeQuery();
				
				// A member whose node row is missing is skipped. A member node without an operator
				// row still adds a null entry, because getUserFromNode returns null in that case.
				if(rsGetNode.next()) {
					Node userNode = getNodeFromResultSet(rsGetNode);
					
					User user = getUserFromNode(userNode);
					members.add(user);
				}
				
			}
		} catch (SQLException e) {
			throw new NetIISSqlException(e);
		} finally {
			try {
				if(rs != null) {
					rs.close();
				}
				if(ps != null) {
					ps.close();
				}
				if(rsGetNode != null) {
					rsGetNode.close();
				}
				if(psGetNode != null) {
					psGetNode.close();
				}
			} catch (SQLException e) {
				throw new NetIISSqlException(e);
			}
		}
		return members;
	}
	
	/**
	 * Prenosi stanja (active, deleted, recycle, inRepository) svih predaka na čvor,
	 * označava ga kao proverenog i stavlja ga u keš.
	 * @param node
	 * @param kešNodova
	 */
	public void deepCheck(Node node, Map<Integer, Node> kešNodova) {
		// Ancestor flags are merged up the whole chain. The node stays active only if every
		// ancestor is active, while deleted, recycle and inRepository are set if any ancestor has
		// them. For example, an active node under an inactive grandparent ends up inactive. The
		// loop stops when findParent finds no parent in the cache or in the database.
		checkConnection();
		Node tempNode = findParent(node, kešNodova);
		while(tempNode != null) {
			node.setActive(tempNode.isActive() && node.isActive());
			node.setDeleted(tempNode.isDeleted() || node.isDeleted());
			node.setRecycle(tempNode.isRecycle() || node.isRecycle());
			node.setInRepository(tempNode.isInRepository() || node.isInRepository());
			tempNode = findParent(tempNode, kešNodova);
		}
		node.setChecked(true);
		kešNodova.put(node.getId(), node);
		
	}
	
	/**
	 * Vraća roditelja datog čvora.
	 * @param node
	 * @param kešNodova
	 */
	public Node findParent(Node node, Map<Integer, Node> kešNodova) {
		// Relies on a connection already opened by startRequest, because unlike the query methods
		// it does not call checkConnection. A cache hit skips the database entirely. Each parent
		// read from the database is added to the cache, so later lookups of the same parent are
		// served from the map.
		if(kešNodova.containsKey(node.getParentId())) {
			return kešNodova.get(node.getParentId());
		}
		
		Node parentNode = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = utilConnection.get().prepareStatement("SELECT nodekey, name, tag, description, deleted, recycle, active, substring_index(parentID,'.',-1) as parent_id FROM node WHERE nodeKey = ?");
			ps.setInt(1, node.getParentId());
			rs = ps.executeQuery();
			
			
			if(rs.next()) {
				parentNode = getNodeFromResultSet(rs);
				kešNodova.put(parentNode.getId(), parentNode);
			}
		} catch (SQLException e) {
			throw new NetIISSqlException(e);
		} finally {
			try {
				if(rs != null) {
					rs.close();
				}
				if(ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				throw new NetIISSqlException(e);
			}
		}
		return parentNode;
	}
	
	/**
	 * Vraca adresu elementa.
	 * @param node
	 */
	public String getAddressFor(Node node) {
		String address = null;
		checkConnection();
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = utilConnection.get().prepareStatement("SELECT address FROM address a where nodeID = ?");
			// The address table keys nodes by "<tag>.<id>", for example "device.17".
			ps.setString(1, node.getTag() + "." + node.getId());
			rs = ps.executeQuery();
			
			if(rs.next()) {
				address = rs.getString(1);
			}
		} catch (SQLException e) {
			throw new NetIISSqlException(e);
		} finally {
			try {
				if(rs != null) {
					rs.close();
				}
				if(ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				throw new NetIISSqlException(e);
			}
		}
		return address;
	}
	
	/**
	 * Pomocne metode 
	 */
	
	private void checkConnection() throws NetIISSqlException {
		// Every query method except findParent calls this before touching the thread's connection.
		if(utilConnection.get() == null) {
			throw new NetIISSqlException("No Connection found. Use SqlUtil#startRequest() first!");
		}
	}
	
	/**
	 * Requires the columns nodeKey, name, tag, description, deleted, recycle, active and
	 * parent_id, the last produced by the substring_index alias in each query.
	 */
	private Node getNodeFromResultSet(ResultSet rs) throws SQLException {
		int id = rs.getInt("nodeKey");
		String name = rs.getString("name");
		String tag = rs.getString("tag");
		String description = rs.getString("description");
		boolean deleted = rs.getBoolean("deleted");
		boolean recycle = rs.getBoolean("recycle");
		boolean active = rs.getBoolean("active");
		boolean inRepo = false;
		
		String parentIdString = rs.getString("parent_id");
		int parentId = 0;
		// A numeric parent_id becomes parentId. Any other value leaves it at 0. A parentID of
		// "repository" contains no dot, so substring_index returns it whole and inRepo is set. A
		// null value also throws NumberFormatException in parseInt, leaving 0 and inRepo false.
		try {
			parentId = Integer.parseInt(parentIdString);
		} catch (NumberFormatException e) {
			if("repository".equals(parentIdString)) {
				inRepo = true;
			}
		}
		
		return new Node(id, name, tag, description,	deleted, recycle, active, inRepo, parentId);
	}
	
	public Device getDeviceInfo(Node device) {
		// Nodes with any other tag return null before the connection is checked or any query runs.
		if(!"device".equals(device.getTag())) {
			return null;
		}
		
		
		String serialNo = null;
		String model = null;
		
		checkConnection();
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = utilConnection.get().prepareStatement("SELECT serialNo, model FROM device where nodeKey = ?");
			ps.setInt(1, device.getId());
			rs = ps.executeQuery();
			
			if(rs.next()) {
				serialNo = rs.getString(1);
				model = rs.getString(2);
			}
			// A Device is returned even when no device row exists, with null serialNo and model.
			// The address lookup runs while rs is still open, using its own statement.
			String address = getAddressFor(device);
			return new Device(serialNo, model, address, device);
		} catch (SQLException e) {
			throw new NetIISSqlException(e);
		} finally {
			try {
				if(rs != null) {
					rs.close();
				}
				if(ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				throw new NetIISSqlException(e);
			}
		}
	}
	
	public Alarm getAlarmInfo(Node alarm) {
		if(!"alarm".equals(alarm.getTag())) {
			return null;
		}
		
		
		String message = null;
		Integer level = null;
		
		checkConnection();
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = utilConnection.get().prepareStatement("SELECT message, level FROM alarm where nodeKey = ?");
			ps.setInt(1, alarm.getId());
			rs = ps.executeQuery();
			
			if(rs.next()) {
				message = rs.getString(1);
				// getInt returns 0 for SQL NULL, so a row with an empty level gives level 0. When
				// there is no row at all, level stays null.
				level = rs.getInt(2);
			}
			return new Alarm(level, message, alarm);
		} catch (SQLException e) {
			throw new NetIISSqlException(e);
		} finally {
			try {
				if(rs != null) {
					rs.close();
				}
				if(ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
				throw new NetIISSqlException(e);
			}
		}
	}
	
	/**
	 * For the listed tags, the path is the parent's path, a dot, then the node name. Any other tag
	 * ends the recursion with just its name. For example, port "ge0" under device "r1" under a
	 * node "siteA" gives "siteA.r1.ge0". If the parent is not found, the path starts with a dot,
	 * as in ".r1". Like findParent, this method does not call checkConnection.
	 */
	public String makeQualificationPath(Node node, Map<Integer, Node> kešNodova) {
		String qp = "";
		switch(node.getTag()) {
			case "port.monitor" :
			case "ping.monitor" :
			case "snmp.monitor" :
			case "traffic.monitor" :
			case "external.monitor" :
			case "nagios.monitor" :
			case "port" :
			case "alarm" :
			case "device" :
				Node parentNode = findParent(node, kešNodova);
				String parentQP = "";
				if(parentNode != null) {
					parentQP = makeQualificationPath(parentNode, kešNodova);
				} 
				qp= parentQP + "." + node.getName();
				break;
			default:
				qp= node.getName();
				break;
		}
		return qp;
	}
	
}
