package matrix.deck.eai;

import java.applet.Applet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import matrix.deck.SharedObject;
import matrix.deck.Viewer;
import matrix.deck.ViewerListener;

import vrml.external.Browser;
import vrml.external.Node;
import vrml.external.field.EventInMFNode;
import vrml.external.field.EventOut;
import vrml.external.field.EventOutMFNode;
import vrml.external.field.EventOutObserver;

/**
  The viewer-instance of the matrix-System.
  In fact this is the part of Beta that addresses EAI directly.
  Access EAI here and out in the system via SharedObject-Interface.
  This Viewer employs a list of LoadObservers to observe the added objects.*/

public class EAIViewer
	implements Viewer, Runnable {
	private Browser browser;

	/** this is set true, when we encounter
	  blaxxun or Cortona; only then beginUpdate/endUpdate are passed on */

	private boolean updateOk = false;

	/** The root VRML node for shared objects */
	private Node rootNode;

	/** Field 'addChildren' of root node*/
	private EventInMFNode addChildren;

	/** Field 'removeChildren' of root node*/
	private EventInMFNode removeChildren;

	/** Field 'set_children' of root node */
	private EventInMFNode setChildren;

	/** Field 'children_changed' of root node */
	private EventOutMFNode childrenChanged;

	private Vector listeners = new Vector();

	private Thread runner;

	/** the name of the world */
	private String worldName;

	/**
	 * Observers stay referenced here until their first callback removes them.
	 */
	Vector observers = new Vector();

	/**
	  A queue of load observers whose objects have finished loading.
	  The observer callbacks put them in this queue, run() processes it.*/
	Vector loaded = new Vector();

	/** Keys are object names, values are shared objects */
	Hashtable objects = new Hashtable();

	/** Create a viewer instance.
	  @param applet A reference to the applet to which the viewer belongs.
	  @throws Exception thrown on error in getBrowser() or Node.getEventIn(), Node.getEventOut() */
	public EAIViewer(Applet applet)
		throws Exception {
		browser = null;
		// Retries until getBrowser returns a browser.
		while (browser == null) {
			try {
				browser = Browser.getBrowser(applet);
			}
			catch (NullPointerException e) {
				System.err.println("No browser pointer " + e); }
		}
		if (browser == null)
			throw(new Exception("EAIViewer : Didn't get browser pointer"));
		try {
			// if blaxxun or cortona -> we have update support !
			String nm = browser.getName().toLowerCase();
			// The browser name is matched case-insensitively.
			if ((nm.indexOf("blaxxun") >= 0) || (nm.indexOf("cortona") >= 0))
				updateOk = true;
			// The world must provide a node named ROOT with these events. Otherwise the
			// constructor throws.
			rootNode = browser.getNode("ROOT");
			addChildren = (EventInMFNode) rootNode.getEventIn("addChildren");
			removeChildren = (EventInMFNode) rootNode.getEventIn("removeChildren");
			setChildren = (EventInMFNode) rootNode.getEventIn("set_children");
			childrenChanged =
				(EventOutMFNode) rootNode.getEventOut("children_changed");
		}
		catch (Exception e) {
			throw(new Exception("EAIViewer : " + e)); }
	}

	/** Add an eai-shared object to the viewer, and attach
	  an observer that notifies the shared object upon success.
	  @param name the name of the shared object
	  @param url the url to load the shared object
	  @returns nothing, the observer takes care of the further actions*/
	public void addSharedObject(String name, String url) {
		System.out.println("EAIViewer : object " + name + " " + url);
		// The empty Group is the load target. Its observer is attached before createVrmlFromURL,
		// so the children_changed event cannot be missed.
		Node[] nd = browser.createVrmlFromString("Group{}");
		SO o = new SO(name, nd[0]);
		// observe the group, so the callback reports when the object has been loaded
		try {
			LoadObserver l = new LoadObserver(o);
			observers.addElement(l);
		}
		catch (Exception e) {
			System.out.println("EAIViewer : " + "error loading object " + name + " " + e);
			return;
		}
		String[] u = new String[1];
		u[0] = url;
		browser.createVrmlFromURL(u, nd[0], "addChildren");
	}

	public void addViewerListener(ViewerListener l) {
		// Duplicate listeners are ignored.
		if (!listeners.contains(l))
			listeners.addElement(l);
	}

	/** Begin a set of Changes to be updated at once.
	  Only used with Blaxxun & Cortona. */
	public void beginUpdate() {
		if (updateOk)
			browser.beginUpdate();
	}

	/** End a set of changes, to be updated at once. */
	public void endUpdate() {
		if (updateOk)
			browser.endUpdate();
	}

	/** Get the pointer to the EAI browsers, so that the consumer can add
	  routes.
	@return a pointer to the EAI browser.*/
	public Browser getBrowser() {
		return browser;
	}


	/** Sets the world.
		  Remembers the world's name and loads it as a shared object. */

	public void loadWorld(String name, String url) {
		System.out.println("EAIViewer : world " + name + " " + url);
		// worldName is set before loading so run() can recognise the world.
		worldName = name;
		addSharedObject(name, url);
	}

	private void onObjectLoaded(String n, SharedObject o) {
		ViewerListener l;
		Enumeration e = listeners.elements();
		while (e.hasMoreElements()) {
			l = (ViewerListener) e.nextElement();
			l.onObjectLoaded(n, o);
		}
	}

	private void onWorldLoaded(String n, SharedObject o) {
		ViewerListener l;
		Enumeration e = listeners.elements();
		while (e.hasMoreElements()) {
			l = (ViewerListener) e.nextElement();
			l.onWorldLoaded(n, o);
		}
	}

	public void removeSharedObject(String name) {
		// Unknown names are ignored.
		Object object = objects.remove(name);
		if (object != null)
			removeChildren.setValue(new Node[]{
				((SO) object).getTransform()});
	}

	public void removeViewerListener(ViewerListener l) {
		listeners.removeElement(l);
	}

	/** Reset this viewer to the initial state. */
	public void reset() {
		// This removes every current child of root.
		objects.clear();
		Node[] n;
		n = childrenChanged.getValue();
		removeChildren.setValue(n);
	}

	public void run() {
		// The loop ends once stop() clears runner. It polls the queue once per second.
		while (Thread.currentThread() == runner) {
			LoadObserver l;
			SO o;
			while (!loaded.isEmpty()) {
				l = (LoadObserver) loaded.firstElement();
				o = l.object;
				loaded.removeElementAt(0);
				if (l.success) {
					objects.put(o.getName(), o);
					// The world replaces every root child through set_children. worldName is then
					// cleared, so a later object with that name is handled as an ordinary object.
					if (o.getName().equals(worldName)) {
						// just take out and put in the world object,
						// not the whole children-mess
						setChildren.setValue(new Node[]{
							o.getTransform()});
						onWorldLoaded(o.getName(), o);
						worldName = null;
					}
					else {
						addChildren.setValue(new Node[]{o.getTransform()});
						onObjectLoaded(o.getName(), o);
					}
				}
				else {
					// tell the error to the world
					if (o.getName().equals(worldName)) {
						onWorldLoaded(o.getName(), null);
						worldName = null;
					}
					else
						onObjectLoaded(o.getName(), null);
				}
			}
			try {
				Thread.sleep(1000); }
			catch (InterruptedException e) {}
		}
	}

	public void start() {
		runner = new Thread(this);
		runner.start();
	}

	public void stop() {
		runner = null;
	}

	class LoadObserver
		implements EventOutObserver {
		private boolean loadFlag;
		boolean success;

		SO object;

		public LoadObserver(SO object)
			throws Exception {
			this.loadFlag = false;
			this.success = false;
			this.object = object;
			this.object.getTransform().getEventOut("children_changed").advise(
				this, new Integer(0));
		}

		/**
		 * Only the first callback counts. An empty children list means the load failed.
		 */
		public void callback(EventOut evo, double ts, Object u) {
			if (!this.loadFlag) {
				if (((EventOutMFNode) evo).getValue().length == 0) {
					System.out.println("EAIViewer : couldn't load " + object.getName() );
					success = false;
					loaded.addElement(this);
				}
				else {
					success = true;
					loaded.addElement(this);
				}
				observers.removeElement(this);
				this.loadFlag = true;
			}
			else {
				System.out.println(
					object.getName() + " got called again " + ((EventOutMFNode) evo).getValue().length);
			}
		}
	}
}
