/*
 * Defines the abstract node of the explorer tree. Each node takes its connection from its parent,
 * gets a unique id made of the connection name, "/" and a random UUID, and registers itself under
 * its source object with the ExplorerConnection at the top of its chain. Children load lazily:
 * fetchDetails checks isLoaded, locks, calls the subclass hook loadDetails, then
 * handleLoadingSuccess resets cached labels and flags, sorts the children and fires
 * Explorer_EntityUpdate. Labels and images are built on demand and cached until clearLabel.
 * ExplorerLoading serves as the placeholder child while a node loads.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.ConnectionProvider;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.view.explorer.ExplorerView.LabelStyleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class ExplorerBase implements ConnectionProvider,
		Comparable {
	private static final Logger logger = LoggerFactory.getLogger(ExplorerBase.class);

	private Object loaderLock = new Object();

	private Object loader;
	private Object[] loaderArray;
	private String internalId;
	protected SalesforceConnection conn;
	protected String connId;
	private StyledString styledLabel;
	private List<ExplorerBase> children;
	protected ExplorerBase parent;
	protected Object source;
	protected Image image;
	protected boolean imageLoaded;
	private AtomicBoolean loadingRequired = new AtomicBoolean();
	private AtomicBoolean loading = new AtomicBoolean();
	private AtomicBoolean forceRefresh = new AtomicBoolean();

	private String styledLabelLowerCase;
	public ExplorerBase(ExplorerBase parent,Object source) {
		// Only a parentless node may lack a connection; such a node gets a null conn and connId
		// here and an id that is just the UUID.
		if (parent!=null && parent.getConnection()==null) {
			throw new BusinessException("Connection cannot be null in ExplorerBase");
		}
		this.parent = parent;
		this.conn = parent!=null?parent.getConnection():null;
		this.connId=conn!=null?conn.getConfigId():null;
		this.internalId = conn!=null?conn.getName()+"/"+UiUtils.randomUuid():UiUtils.randomUuid();
		this.source=source;

		// getRoot is null when the top ancestor is not an ExplorerConnection, so such nodes are
		// not registered.
		ExplorerConnection root=getRoot();
		if (root!=null) {
			root.register(source,this);	
		}
	}

	// A null name or apiName becomes an empty string. With label_api, name "Account Name", apiName
	// "Name" and dataType "string" give "Account Name" plus the qualifier " (Name - string)"; a
	// blank dataType gives " (Name)". api_label swaps name and apiName.
	public StyledString getLableStyledString(String name, String apiName,String dataType){
		name=Dtils.emptyIfNull(name);
		apiName=Dtils.emptyIfNull(apiName);
		StyledString styledString = new StyledString();
		LabelStyleType explorerLabelStyle = Preferences.getExplorerLabelStyle();
		switch (explorerLabelStyle) {
		case label:
			styledString.append(name);
			break;
		case api:
			styledString.append(apiName);
			break;
		case label_api:
			styledString.append(name);
			String string = new StringBuilder()
			.append(" (").append(apiName)
			.append(Dtils.isBlank(dataType)?")":new StringBuilder(" - ").append(dataType).append(")").toString()).toString();
			styledString.append(string, StyledString.QUALIFIER_STYLER);
			break;
		case api_label:
			styledString.append(apiName);
			String string2=new StringBuilder()
			.append(" (").append(name)
			.append(Dtils.isBlank(dataType)?")":new StringBuilder(" - ").append(dataType).append(")").toString()).toString();
			styledString.append(string2, StyledString.QUALIFIER_STYLER);	
			break;
		}
		return styledString;
	}

	public StyledString getLabel() {
		if (styledLabel==null) {
			styledLabel= getLabelInternal();
			// The lower-case copy is made at the same time, so getSearchKey never sees a label
			// without its key.
			styledLabelLowerCase=styledLabel.toString().toLowerCase();
		}
		return styledLabel;
	}
	public String getSearchKey() {
		// Called for its side effect of filling styledLabelLowerCase.
		getLabel();
		return styledLabelLowerCase;
	}
	
	protected abstract StyledString getLabelInternal();

	public Image getImage() {
		// imageLoaded marks a null image as already looked up, so getImageId is not asked again
		// until clearLabel.
		if (!imageLoaded) {
			String imageId = getImageId();
			image = imageId==null?null:UIResources.getImage(imageId);
			imageLoaded=true;
		}
		return image;
	}

	public String getUniqueId() {
		return internalId;
	}

	// False only for a node not yet loaded; a loaded node, empty or not, can be searched.
	public boolean canSearchInside(){
		return hasChildren()?children!=null:true;
	}

	@Override
	public SalesforceConnection getConnection() {
		return conn;
	}

	public ExplorerBase getParent() {
		return parent;
	}

	public void setChildren(List<ExplorerBase> children) {
		this.children = children;
	}

	public List<ExplorerBase> getChildren() {
		return children;
	}

	// Counts all loaded descendants but not this node, and unloaded subtrees add 0; a node with
	// three children, one of which has two, gives 5.
	public int getChildrenSizeDeep() {
		if (children==null) return 0;
		int size=children.size();
		for (ExplorerBase child : children) {
			size+=child.getChildrenSizeDeep();
		}

		return size;
	}

	public final List<ExplorerBase> getChildrenWithoutCheck() {
		return children;
	}

	// Identity rests on the unique id alone, and the id holds a random UUID, so two separately
	// built nodes for the same source are not equal.
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getUniqueId() == null) ? 0 : getUniqueId().hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ExplorerBase other = (ExplorerBase) obj;
		if (getUniqueId() == null) {
			if (other.getUniqueId() != null)
				return false;
		} else if (!getUniqueId().equals(other.getUniqueId()))
			return false;
		return true;
	}

	// Orders by freshly built label text rather than the cached label, so sorting follows the
	// current label style.
	@Override
	public int compareTo(Object o) {
		ExplorerBase other=(ExplorerBase) o;
		return TypeUtils.compare(getLabelInternal().toString(),other.getLabelInternal().toString());
	}

	public Object getSource() {
		return source;
	}

	public ExplorerBase setSource(Object source) {
		this.source = source;
		return this;
	}

	protected String getImageId() {
		return null;
	}

	// An unloaded node reports children so the tree shows an expander before loading; only a
	// loaded empty list gives false.
	public boolean hasChildren() {
		return children==null?true:!children.isEmpty();
	}

	public Object getLoader() {
		if (loader==null) {
			loader=new ExplorerLoading();
		}
		return loader;
	}

	public String getSortKey() {
		return getLabelInternal().toString();
	}

	public void clearDetails(IProgressMonitor monitor) {
		System.out.println("Coming to clearDetails of "+this);
		children = null;
	}

	// Marking loading as required makes isLoaded false, so children are reloaded even if already
	// present.
	public void refreshDetails(IProgressMonitor monitor) {
		setLoadingRequired(true);
		fetchDetails(monitor);
	}
	public void forceRefreshDetails(IProgressMonitor monitor) {
		setLoadingRequired(true);
		// Set before the fetch so loadDetails can read isForceRefresh; handleLoadingSuccess clears
		// it again.
		forceRefresh.set(true);
		fetchDetails(monitor);
	}

	public void sort(List<Class> typesToSort,IProgressMonitor monitor) {
		if (typesToSort==null) return;
		visitDeep(this, typesToSort, (entity)->{
			entity.performSort();
			fireEntityUpdate();
		});
	}

	protected void performSort() {
		if (children!=null) {
			Dtils.runQuietly(()->{
				Collections.sort(children);
			});
		}
	}

	public void clearLabels(List<Class> typesToClear,IProgressMonitor monitor) {
		visitDeep(this, typesToClear, (entity)->{
			entity.clearLabel();
			fireEntityUpdate();
		});
	}

	private boolean isTypeMatches(ExplorerBase entity, List<Class> clazzes) {
		for (Class<?> clazz: clazzes) {
			if (clazz.isAssignableFrom(entity.getClass())) {
				return true;
			}
		}
		return false;
	}

	private void visitDeep(ExplorerBase entity,List<Class> types, Consumer<ExplorerBase> visitor) {
		if (isTypeMatches(entity,types)) {
			visitor.accept(entity);
		}
		if (entity.children!=null) {
			for (ExplorerBase child : entity.children) {
				visitDeep(child, types, visitor);	
			}
		}
	}



	public void fetchDetails(IProgressMonitor monitor) {
		fetchDetails(null,null, monitor);
	}


	public void setLoadingRequired(boolean loadingRequired) {
		this.loadingRequired.set(loadingRequired);
	}
	
	public boolean isLoaded() {
		// True only when children are set and no reload has been asked for.
		return children==null || loadingRequired.get()?false:true;
	}
	
	protected boolean isOptimizeLoadingInsideSyncLockEnabled() {
		return true;
	}

	// The first isLoaded check skips the lock when there is nothing to do. The second, inside the
	// lock, lets a caller that waited on another caller's load reuse its result instead of loading
	// again. On this slow path onSuccess runs while the lock is held.
	public void fetchDetails(Runnable onSuccess,Consumer<Throwable> onError,IProgressMonitor monitor) {
		if (isLoaded()) {
			handleLoadingSuccess(onSuccess);
			return;
		}
		
		synchronized (loaderLock) {
			if (isOptimizeLoadingInsideSyncLockEnabled() && isLoaded()) {
				handleLoadingSuccess(onSuccess);
				return;
			}
			loading.set(true);
			try {

				callLoadDetails(monitor);
				handleLoadingSuccess(onSuccess);
			} catch (Throwable e) {
				if (onError!=null) {
					onError.accept(e);
				} else {
					UiUtils.handleError(e);	
				}

				fireLoadingError();
			} finally {
				loading.set(false);
				loadingRequired.set(false);
			}
		}

	}
	
	private void  callLoadDetails(IProgressMonitor monitor) {
		// Fired after loading was set to true, so listeners can show the node as loading.
		fireEntityUpdate();
		try {
			children = loadDetails(monitor);	
		} catch (BusinessException be) {
			throw be;
		}catch (Throwable e) {
			throw new SystemException("Exception while loading the details of "+toString()+". "+e.getMessage(), e);
		}
		// An empty list keeps the node counted as loaded with no children rather than unloaded.
		if (children==null) {
			logger.warn("loadDetails returned null children for "+this+". It should always return initialized list");
			children=new ArrayList<>();
		}
	}
	
	private void fireEntityUpdate() {
		if (isEntityRefreshRequired()) {
			EventService.instance.fire(EventType.Explorer_EntityUpdate,this);
		}
	}
	
	protected boolean isSortChildrenAfterLoading() {
		return true;
	}

	private void handleLoadingSuccess(Runnable onSuccess) {
		// Clearing the label makes the label and image be rebuilt from the loaded data on the next
		// read.
		clearLabel();
		forceRefresh.set(false);
		loading.set(false);
		loadingRequired.set(false);
		
		if (isSortChildrenAfterLoading() && getChildrenWithoutCheck()!=null) {
			performSort();
		}
		
		fireEntityUpdate();
		UiUtils.runIfNotNull(onSuccess);
	}
	
	protected void fireLoadingError() {
		
	}

	public String getLoadingStatus() {
		return "Loading Details ["+toString()+"]";
	}

	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		return new ArrayList<ExplorerBase>();
	}

	public boolean isLoading() {
		return loading.get();
	}

	public void startLoading() {
		loading.set(true);
	}

	public void stopLoading() {
		loading.set(false);
	}

	// The placeholder and its one-element array are made once and reused, so every call returns
	// the same array.
	public Object[] getLoaderArray() {
		initLoader();
		return loaderArray;
	}

	private void initLoader() {
		if (loader==null) {
			loader=new ExplorerLoading();
		}
		if (loaderArray==null) {
			loaderArray=new Object[] {loader};
		}

	}

	@Override
	public String toString() {
		return getClass().getSimpleName()+" ["+getUniqueId()+"]";
	}



	public void clearLabel() {
		image=null;
		imageLoaded=false;
		styledLabel=null;
		styledLabelLowerCase=null;
	}


	// Walks up the parent chain; the top node is returned only if it is an ExplorerConnection.
	public ExplorerConnection getRoot() {
		ExplorerBase root=getParent(this);
		return root instanceof ExplorerConnection?(ExplorerConnection) root:null;
	}

	private ExplorerBase getParent(ExplorerBase base) {
		return base.parent==null?base:getParent(base.parent);	
	}

	// Same effect as setLoadingRequired(true).
	public void setReadloadRequired() {
		loadingRequired.set(true);
	}

	protected boolean isEntityRefreshRequired(){
		return true;
	}

	public List<ExplorerBase> getChildrenDeep() {
		List<ExplorerBase> childrenDeep=new ArrayList<>();
		gatherChildren(childrenDeep,this);
		return childrenDeep;
	}

	private void gatherChildren(List<ExplorerBase> childrenDeep, ExplorerBase self) {
		// Every loaded node is collected, the starting node and leaves included; the children of
		// unloaded nodes are not.
		childrenDeep.add(self);
		if (self.getChildrenWithoutCheck()==null) return;
		for (ExplorerBase child : self.getChildrenWithoutCheck()) {
			gatherChildren(childrenDeep,child);
		}
	}

	public boolean isForceRefresh() {
		return forceRefresh.get();
	}

	public ExplorerBase setForceRefresh(boolean forceRefresh) {
		this.forceRefresh.set(forceRefresh);
		return this;
	}

	public String getTooltip() {
		return getLabel().toString();
	}

	// Placeholder shown while a node loads. It has no parent, connection or registration, and its
	// preset empty children make isLoaded true, so a plain fetchDetails goes straight to success
	// without calling loadDetails.
	public static class ExplorerLoading extends ExplorerBase{

		public ExplorerLoading() {
			super(null,null);
			setChildren(new ArrayList<ExplorerBase>());

		}

		@Override
		public StyledString getLabelInternal() {
			return new StyledString("Loading...");
		}

		@Override
		protected String getImageId() {
			return "refresh.png";
		}
		
		/**
		 * Returns itself instead of building a further placeholder.
		 */
		public Object getLoader() {
			return this;
		}
		
		/**
		 * Overrides the rule that unloaded means expandable, so the placeholder never shows an
		 * expander.
		 */
		public boolean hasChildren() {
			return false;
		}
		
		protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
			return new ArrayList<ExplorerBase>();
		}
	}

}
