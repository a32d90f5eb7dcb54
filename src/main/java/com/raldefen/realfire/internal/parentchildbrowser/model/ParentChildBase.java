/*
 * Models one node of a lazily loaded tree that browses the parent and child records of a record in
 * a JFace TreeViewer. Each node takes its connection and viewer from its parent when it is built,
 * and it caches its label and image. It loads its children on demand through fetchDetails, which
 * calls the subclass hook loadDetails once, sorts the result and refreshes the viewer. Before its
 * children exist, a node can hand out a placeholder loader node. The SOQL helpers select the
 * node's own fields plus parent relationship fields or child subqueries, split into batches of
 * relationships.
 */
package com.raldefen.realfire.internal.parentchildbrowser.model;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.ChildField;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.editor.bindvariable.PreviewFields;
import com.raldefen.realfire.internal.model.ParentField;
import com.raldefen.realfire.internal.parentchildbrowser.ParentChildBrowserSettingsStore;
import com.raldefen.realfire.ui.UIResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;

public abstract class ParentChildBase implements ChildrenProvider<ParentChildBase> {

  /**
   * Row cap on each child subquery whose object is not queryMoreable. ParentChildChild shows '?'
   * instead of the total when the total equals this value.
   */
  protected static final int NO_QUERYMORE_LIMIT = 1000;
  /**
   * Batch size passed to Dtils.splitLists when child relationships are spread over several
   * queries.
   */
  private static final int MAX_CHILD_REFS_PER_SOQL = 20;
  private static final int MAX_PARENT_REFS_PER_SOQL = 20;

  /**
   * Guards the load in fetchDetails. A second caller waits here, then finds the children already
   * set instead of loading them again.
   */
  private Object loaderLock = new Object();
  /**
   * Placeholder node, created by getLoader on first use and returned again on later calls.
   */
  private Object loader;
  /**
   * True only while fetchDetails is running loadDetails.
   */
  private AtomicBoolean loading = new AtomicBoolean();

  /**
   * Random identity used by equals and hashCode, so two separately built nodes are not equal even
   * when their names and records match.
   */
  private String id = UiUtils.randomUuid();
  private String name;
  private ParentChildBase parent;
  private StyledString label;
  private Image image;

  /**
   * Null means not loaded yet. An empty list means loaded with nothing in it, and
   * isDetailsAvailable and the labels of subclasses rely on this difference.
   */
  protected List<ParentChildBase> children;

  protected SalesforceConnection conn;
  protected TreeViewer viewer;

  /**
   * Copies the connection and viewer from the parent, so subclass constructors can use conn right
   * after super. A root node, whose parent is null, needs them set through setConn and setViewer.
   */
  public ParentChildBase(ParentChildBase parent) {
    this.parent = parent;
    if (parent != null) {
      this.conn = parent.getConn();
      this.viewer = parent.getViewer();
    }
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public ParentChildBase setName(String name) {
    this.name = name;
    return this;
  }

  @Override
  public List<ParentChildBase> getChildren() {
    return children;
  }

  public List<ParentChildBase> getChildrenWithoutCheck() {
    return children;
  }

  /**
   * Returns null rather than an empty array while the children are not loaded.
   */
  public Object[] getChildrenArray() {
    return children == null ? null : children.toArray();
  }

  public ParentChildBase setChildren(List<ParentChildBase> children) {
    this.children = children;
    return this;
  }

  /**
   * Sets this node as the entry's parent before adding it. Creates the list on first use, which
   * also makes isDetailsAvailable true.
   */
  public ParentChildBase addChild(ParentChildBase entry) {
    if (children == null) {
      children = new ArrayList<>();
    }
    entry.setParent(this);
    children.add(entry);
    return this;
  }

  /**
   * Sorts the children by name, then recurses into each child. sort does the same for this level
   * only.
   */
  public void sortDeep() {
    if (children == null)
      return;

    children.sort(TypeUtils.compare(d -> d.getName()));
    for (ParentChildBase field : children) {
      field.sortDeep();
    }
  }

  public void sort() {
    if (children == null)
      return;

    children.sort(TypeUtils.compare(d -> d.getName()));
  }

  /**
   * The hash uses only id, which matches equals.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((id == null) ? 0 : id.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ParentChildBase other = (ParentChildBase) obj;
    if (id == null) {
      if (other.id != null)
        return false;
    } else if (!id.equals(other.id))
      return false;
    return true;
  }

  public ParentChildBase getParent() {
    return parent;
  }

  public ParentChildBase setParent(ParentChildBase parent) {
    this.parent = parent;
    return this;
  }

  /**
   * The subclass builds the label once and it is cached. clearLabel forces a rebuild, which
   * fetchDetails does after loading so that counts shown in labels update.
   */
  public StyledString getLabel() {
    if (label == null) {
      this.label = getLabelInternal();
    }
    return label;
  }

  /**
   * The image is looked up once by its id and cached.
   */
  public Image getImage() {
    if (image == null)
      image = UIResources.getImage(getImageId());
    return image;
  }

  protected abstract StyledString getLabelInternal();

  protected abstract String getImageId();

  public SalesforceConnection getConn() {
    return conn;
  }

  public ParentChildBase setConn(SalesforceConnection conn) {
    this.conn = conn;
    return this;
  }

  /**
   * A node that can't have children counts as loaded. Otherwise its details count as available
   * once the children list is set, even if that list is empty.
   */
  public boolean isDetailsAvailable() {
    return hasChildren() ? children != null : true;
  }

  public boolean hasChildren() {
    return true;
  }

  public void fetchDetails(IProgressMonitor monitor) {
    fetchDetails(null, null, monitor);
  }

  /**
   * Loads the children once and refreshes the viewer. runner runs after a successful load or when
   * the children already exist. errorHandler receives any load exception, and UiUtils.handleError
   * is used when errorHandler is null.
   */
  public void fetchDetails(Runnable runner, Consumer<Exception> errorHandler, IProgressMonitor monitor) {
    // Fast path without the lock: the node is already loaded, so only the label, the viewer
    // refresh and the callback are needed.
    if (isDetailsAvailable()) {
      clearLabel();
      this.fireLoadingSuccess();
      UiUtils.runIfNotNull(runner);
      return;
    }

    // Checks again under the lock, because another thread may have finished loading while this one
    // waited. In that case only the runner is run, without a refresh.
    synchronized (loaderLock) {
      if (this.isDetailsAvailable()) {
        UiUtils.runIfNotNull(runner);
        return;
      }
      this.loading.set(true);

      try {
        // children is assigned only when loadDetails returns. On an exception it stays as it was,
        // so a later call tries again.
        this.children = loadDetails(monitor);
        this.sortChildren();
        this.loading.set(false);
        // The label is reset after the children are set, so subclasses that show a child count
        // pick up the new size.
        clearLabel();
        this.fireLoadingSuccess();

        UiUtils.runIfNotNull(runner);
      } catch (Exception e) {
        if (errorHandler != null)
          errorHandler.accept(e);
        else
          UiUtils.handleError(e);
        fireLoadingError();
      } finally {
        // Reset in finally, so the flag also clears after a failure.
        this.loading.set(false);
      }
    }
  }

  protected void sortChildren() {
    if (children == null)
      return;

    // Sorts by the rendered label text, which builds and caches the label of each child.
    Collections.sort(children, TypeUtils.compare(d -> d.getLabel().toString()));
  }

  /**
   * Default loads nothing, so a node that does not override this becomes loaded with an empty
   * list.
   */
  protected List<ParentChildBase> loadDetails(IProgressMonitor monitor) {
    return new ArrayList<>();
  }

  public void clearLabel() {
    this.label = null;
  }

  /**
   * Refreshes this node in the viewer. ParentChildRecord overrides this to also expand the node.
   */
  protected void fireLoadingSuccess() {
    UiUtils.refreshViewer((ColumnViewer) viewer, this);
  }

  /**
   * No-op hook for subclasses that react to a failed load.
   */
  protected void fireLoadingError() {

  }

  public Object getLoader() {
    if (this.loader == null) {
      this.loader = new ParentChildLoading();
    }
    return this.loader;
  }

  public TreeViewer getViewer() {
    return viewer;
  }

  public ParentChildBase setViewer(TreeViewer viewer) {
    this.viewer = viewer;
    return this;
  }

  public Object[] getLoaderArray() {
    List<Object> data = Dtils.listOf(getLoader());
    return data.toArray();
  }

  /**
   * Builds SOQL that fetches the records in ids together with a subquery for each applicable child
   * relationship, shaped as select <own fields>, (select <child fields> from <relationship> [limit
   * 1000]) from <sobj> where id in <ids>. Each batch of relationships gives one query, and every
   * query repeats the own fields and the where clause.
   */
  protected List<String> getChildRecordSoqls(String sobj, List<String> ids) {
    SobjectDetails d = conn.getObjectDetails(sobj);
    List<String> fields = getFields(sobj);

    List<ChildField> childs = d.getChildRelationships().stream().filter(c -> isChildFieldApplicable(c))
        .collect(Collectors.toList());

    // With no applicable relationships, a single query without subqueries is returned.
    if (childs.isEmpty())
      return Dtils.listOf("select " + joinSoqlFields(fields) + " from " + sobj + " where id in "
          + Dtils.joinAsInClause(ids));

    List<List<ChildField>> splitChilds = Dtils.splitLists(childs, MAX_CHILD_REFS_PER_SOQL);

    return splitChilds.stream().map(list -> {
      List<String> childFields = list.stream().map(c -> {
        SobjectDetails childDetails = conn.getObjectDetails(c.getChildSObject());
        String limitClause = "";

        // Children of objects that are not queryMoreable are capped at NO_QUERYMORE_LIMIT rows.
        if (!childDetails.isQueryMoreable())
          limitClause = " limit " + NO_QUERYMORE_LIMIT;

        return "(select " + joinSoqlFields(getFields(c.getChildSObject())) + " from " + c.getRelationshipName() + " "
            + limitClause + ")";
      }).collect(Collectors.toList());
      // The object's own fields go first, ahead of the subqueries.
      childFields.addAll(0, fields);

      return "select " + joinSoqlFields(childFields) + " from " + sobj + " where id in " + Dtils.joinAsInClause(ids);
    }).collect(Collectors.toList());
  }

  /**
   * Keeps a relationship only if it has a name, is not in the fixed exclusion lists, points to an
   * object the connection knows and can query, and that object's name does not end in __b.
   */
  private boolean isChildFieldApplicable(ChildField c) {
    if (Dtils.isBlank(c.getRelationshipName()))
      return false;

    if (Dtils.containsIgnoreCase(
        Dtils.listOf("UserFieldAccess", "UserEntityAccess", "NetworkUserHistoryRecent", "RecordActionHistory"),
        c.getChildSObject()))
      return false;

    if (Dtils.containsIgnoreCase(Dtils.listOf("NotesAndAttachments", "OutgoingEmailRelations"),
        c.getRelationshipName()))
      return false;

    SobjectSummary sobj = conn.getSobjectSummary(c.getChildSObject());

    if (sobj == null || !sobj.isQueryable())
      return false;

    if (sobj.getName().endsWith("__b"))
      return false;

    return true;
  }

  /**
   * Works like getChildRecordSoqls but for lookups. Each batch selects Relationship.Id and
   * Relationship.<field> for every field of the target object, followed by the record's own
   * fields. Because getFields starts with Id, Relationship.Id is added twice, and joinSoqlFields
   * keeps only one.
   */
  protected List<String> getParentRecordSoqls(String sobj, List<String> ids) {
    SobjectDetails d = conn.getObjectDetails(sobj);
    List<String> fields = getFields(sobj);

    List<ParentField> parents = d.getParentFields().stream().filter(f -> isParentFieldApplicable(f))
        .collect(Collectors.toList());

    List<List<ParentField>> splitParents = Dtils.splitLists(parents, MAX_PARENT_REFS_PER_SOQL);

    // When splitting gives no batches, the method falls back to one plain query.
    if (splitParents.isEmpty())
      return Dtils.listOf("select " + joinSoqlFields(fields) + " from " + sobj + " where id in "
          + Dtils.joinAsInClause(ids));

    return splitParents.stream().map(list -> {
      List<String> parentFields = new ArrayList<>();

      for (ParentField field : list) {
        // parent is used only for its name, which is passed to getFields.
        SobjectDetails parent = conn.getObjectDetails(field.getObjectName());
        parentFields.add(field.getRelationshipName() + ".Id");

        parentFields.addAll(getFields(parent.getName()).stream()
            .map(pfld -> field.getRelationshipName() + "." + pfld).collect(Collectors.toList()));
      }

      parentFields.addAll(fields);

      return "select " + joinSoqlFields(parentFields) + " from " + sobj + " where id in " + Dtils.joinAsInClause(ids);
    }).collect(Collectors.toList());
  }

  protected String getRecordSoql(String sobj, List<String> ids) {
    return "select " + joinSoqlFields(getFields(sobj)) + " from " + sobj + " where id in "
        + Dtils.joinAsInClause(ids);
  }

  /**
   * Field order is Id, then the object's name fields from PreviewFields, then the additional
   * fields. Duplicates are left for joinSoqlFields to remove.
   */
  protected List<String> getFields(String sobj) {
    List<String> fields = Dtils.listOf(getAdditionalFields(sobj));
    fields.addAll(0, PreviewFields.getNameFields(conn, sobj));
    fields.add(0, "Id");

    return fields;
  }

  /**
   * The case-insensitive dedupe keeps a field once even when it arrives from several sources, such
   * as Id from getFields and from the stored settings.
   */
  private String joinSoqlFields(List<String> fields) {
    return Dtils.join(Dtils.dedupeIgnoreCase(fields), ", ");
  }

  /**
   * Returns the fields stored for the object, filtered to paths the connection confirms and with
   * duplicates removed. If none are stored, history objects get Field, OldValue and NewValue. An
   * object the connection does not know gives an empty list.
   */
  protected List<String> getAdditionalFields(String sobj) {
    List<String> fields = new ArrayList<>();
    SobjectDetails details = conn.getObjectDetails(sobj);

    if (details == null)
      return fields;

    List<String> storedFields = ParentChildBrowserSettingsStore.instance.getFieldsFor(sobj);

    if (Dtils.isNotBlank(storedFields)) {
      return storedFields.stream().filter(fld -> conn.hasFieldPath(sobj, fld)).distinct()
          .collect(Collectors.toList());
    }

    if (details.isHistoryObject()) {
      return Dtils.listOf("Field", "OldValue", "NewValue");
    }

    return storedFields;
  }

  /**
   * Skips relationships without a name, CreatedBy and LastModifiedBy, and targets that are
   * unknown, not queryable, or have names ending in __b.
   */
  private boolean isParentFieldApplicable(ParentField field) {
    if (Dtils.isBlank(field.getRelationshipName()))
      return false;

    if (Dtils.containsIgnoreCase(Dtils.listOf("LastModifiedBy", "CreatedBy"), field.getRelationshipName()))
      return false;

    SobjectSummary sobj = conn.getSobjectSummary(field.getObjectName());

    if (sobj == null || !sobj.isQueryable())
      return false;

    if (sobj.getName().endsWith("__b"))
      return false;

    return true;
  }

  /**
   * Runs one plain query for the ids and wraps each row as a record node under this node, with no
   * parent field.
   */
  protected List<ParentChildBase> getRecords(String sobj, List<String> ids, IProgressMonitor monitor) {
    List<ParentChildBase> records = new ArrayList<>();

    for (SfdcRecord r : conn.querySoqlState(new SoqlQueryState(conn, getRecordSoql(sobj, ids)), monitor)
        .getRecords()) {
      records.add(new ParentChildRecord(this, sobj, r, null));
    }

    return records;
  }

  public abstract String getSobjName();

  public void clearChildren() {
    this.children = null;
  }

  /**
   * Placeholder node with a fixed label and image, no children, and itself as its loader.
   */
  public static class ParentChildLoading extends ParentChildBase {

    public ParentChildLoading() {
      super(null);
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
     * Returns itself, so a placeholder never creates another placeholder.
     */
    @Override
    public Object getLoader() {
      return this;
    }

    /**
     * False makes isDetailsAvailable true, so fetchDetails on a placeholder never loads anything.
     */
    @Override
    public boolean hasChildren() {
      return false;
    }

    public boolean isChildrenAvailable() {
      return true;
    }

    @Override
    public String getSobjName() {
      return null;
    }
  }
}
