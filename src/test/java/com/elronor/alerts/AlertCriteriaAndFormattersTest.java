/*
 * Exercises alert definitions: criteria operators are evaluated over lists of SourceData, and
 * text, CSV and XSLT formatters write an alert. It also covers actions that write files, enable
 * other actions or create tasks, and definitions fired by a time lapse or by events. The helper
 * data builds a point with Partner and Size elements, which the tests feed to the code under test.
 * The helper stored loads configuration and shared schemas, then persists a definition with one
 * trigger, so each persistence test goes through it first. The event test drives the alerts
 * singleton through update, enable and delete, with rename and enable committing in their own
 * entity managers.
 */
package com.elronor.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.persistence.EntityManager;

import org.junit.Test;

import com.elronor.alerts.actions.AbstractAlertAction;
import com.elronor.alerts.actions.ActionEnablerAction;
import com.elronor.alerts.actions.FileWriterAction;
import com.elronor.alerts.actions.SingletonTaskAction;
import com.elronor.alerts.actions.TaskAction;
import com.elronor.alerts.actions.formatters.CSVFormatter;
import com.elronor.alerts.actions.formatters.TextFormatter;
import com.elronor.alerts.actions.formatters.TransformerFormatter;
import com.elronor.alerts.sources.EventSource;
import com.elronor.alerts.sources.TimeLapseSource;
import com.elronor.alerts.sources.criteria.ArithmeticOperator;
import com.elronor.alerts.sources.criteria.ArithmeticOperatorType;
import com.elronor.alerts.sources.criteria.CompareOperator;
import com.elronor.alerts.sources.criteria.CompareOperatorType;
import com.elronor.alerts.sources.criteria.LogicalOperator;
import com.elronor.alerts.sources.criteria.LogicalOperatorType;
import com.elronor.alerts.sources.criteria.SourceDataOperand;
import com.elronor.alerts.sources.criteria.ValueOperand;
import com.elronor.alerts.tasks.Priority;
import com.elronor.alerts.tasks.TaskFilter;
import com.elronor.alerts.tasks.TaskManager;
import com.elronor.alerts.tasks.TaskState;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.events2.EventConfiguration;
import com.elronor.events2.EventManager;
import com.elronor.events2.EventSubscriber;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.filter.AllFilter;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;
import com.elronor.util.UnitOfTime;
import com.elronor.util.task.TaskScheduler;

/**
 * A definition started, updated and deleted by the alerts singleton; alert criteria over the
 * triggering data, a time-lapse trigger and an event trigger; text, CSV and XSLT formatting of an
 * alert, written to a file, and an action that enables others; the tasks of a task action.
 */
public class AlertCriteriaAndFormattersTest {

	/**
	 * The sequence number is passed straight to SourceData, and every caller here gives -1.
	 * Partner holds text and Size an int, so comparisons are checked against both kinds of value.
	 */
	private static SourceData data(int sequence, String partner, int size) {
		SourceData d = new SourceData(new EventSource(), sequence);
		d.appendData("Partner", partner);
		d.appendData("Size", size);
		return d;
	}

	@Test
	public void criteriaCompareTypedValuesAndCombine() {
		// acme with 900 comes first and zenith with 2048 last, so a default operand reads 2048 and
		// index 1 reads 900.
		List<SourceData> data = Arrays.asList(data(-1, "acme", 900), data(-1, "zenith", 2048));
		// the last data point by default; a 1-based index picks one
		CompareOperator big = new CompareOperator(CompareOperatorType.GreaterThan, new SourceDataOperand("Size"), new ValueOperand(1000));
		// By default the operand reads zenith's 2048, so 2048 > 1000 holds. With index 1 it reads
		// acme's 900, and the same comparison fails.
		assertTrue(big.evaluate(data));
		CompareOperator firstBig = new CompareOperator(CompareOperatorType.GreaterThan, new SourceDataOperand("Size", 1), new ValueOperand(1000));
		assertFalse(firstBig.evaluate(data));
		// numbers compare as numbers, not as text ("900" > "1000" as text)
		assertTrue(new CompareOperator(CompareOperatorType.LessThan, new SourceDataOperand("Size", 1), new ValueOperand(1000)).evaluate(data));
		// a whole number against a fractional one keeps the fraction
		assertTrue(new CompareOperator(CompareOperatorType.LessThan, new SourceDataOperand("Size"), new ValueOperand(2048.4)).evaluate(data));
		// a missing element fails every comparison, NotEquals too
		assertFalse(new CompareOperator(CompareOperatorType.NotEquals, new SourceDataOperand("Missing"), new ValueOperand("x")).evaluate(data));

		// The And over big and Partner == zenith is true. Adding firstBig (900 > 1000, false)
		// makes the whole conjunction false, while the Or over the same two comparisons holds
		// because big does.
		LogicalOperator and = new LogicalOperator(LogicalOperatorType.And);
		and.addOperand(big);
		and.addOperand(new CompareOperator(CompareOperatorType.Equals, new SourceDataOperand("Partner"), new ValueOperand("zenith")));
		assertTrue(and.evaluate(data));
		and.addOperand(firstBig);
		assertFalse(and.evaluate(data));
		LogicalOperator or = new LogicalOperator(LogicalOperatorType.Or);
		or.addOperand(firstBig);
		or.addOperand(big);
		assertTrue(or.evaluate(data));
		// time spans add up, a number counting as seconds
		ArithmeticOperator sum = new ArithmeticOperator(ArithmeticOperatorType.Add, new ValueOperand(UnitOfTime.createMinutes(1)), new ValueOperand(30L));
		// One minute is 60000 ms and 30 counts as 30 seconds, so 60000 + 30000 gives 90000 ms.
		assertEquals(90000L, ((UnitOfTime) sum.getValue(data)).toMilliseconds());
	}

	@Test
	public void textFormatterSubstitutesIdentifiersAndReportsBadOnes() throws Exception {
		List<SourceData> data = new ArrayList<SourceData>(Arrays.asList(data(-1, "acme", 900)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// {1,Partner} and {1, Size} read the first point, with a space after the comma accepted,
		// and {{ok} comes out as {ok}. {3,Partner} points past the single point and {x} lacks a
		// comma; each bad identifier is written into the text as a bracketed message instead of
		// failing the format.
		new TextFormatter("{1,Partner} sent {1, Size} bytes {{ok}; {3,Partner}; {x}").format(null, data, out);
		String text = out.toString("UTF-8").trim();
		assertTrue(text, text.startsWith("acme sent 900 bytes {ok}; [Invalid index of 3. Index must not be greater than source data size of 1]; "));
		assertTrue(text, text.endsWith("[Invalid Identifier, missing comma: x]"));
		// a brace at the very end opens no identifier
		out.reset();
		new TextFormatter("{1,Partner} sent {").format(null, data, out);
		// With '{1,Partner} sent {' the output trims to 'acme sent', so the trailing brace adds
		// nothing.
		assertEquals("acme sent", out.toString("UTF-8").trim());
	}

	@Test
	public void csvFormatterWritesANamesAndAValuesRowPerSource() throws Exception {
		List<SourceData> data = Arrays.asList(data(-1, "acme", 900));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Row 0 and row 1 hold the definition's name and type. Row 2 is not checked. Row 3 is the
		// header for the source and row 4 the values of the one data point.
		new CSVFormatter().format(new AlertDefinition("Big transfer", "transactions"), data, out);
		// Splitting on \r?\n gives the same rows whether the formatter ends lines with CRLF or LF.
		String[] lines = out.toString("UTF-8").split("\r?\n");
		assertEquals("Name, Type", lines[0]);
		assertEquals("Big transfer, transactions", lines[1]);
		// Only the start and end of each row are checked, so the columns between the source type
		// and the Partner and Size values are free to vary.
		assertTrue(lines[3], lines[3].startsWith("Source type, ") && lines[3].endsWith(", Partner, Size"));
		assertTrue(lines[4], lines[4].startsWith(EventSource.class.getName() + ", ") && lines[4].endsWith(", acme, 900"));
	}

	/** A definition stored in the shared schemas, whose first trigger has the given source. */
	private static AlertDefinition stored(TriggerSourceDefinition source) throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		AlertDefinition definition = new AlertDefinition("Big transfer", "transactions");
		definition.setInitialTrigger(new Trigger(source));
		// The definition is persisted and committed in the current entity manager, so the separate
		// entity managers that callers open later can find it.
		EntityManager store = PersistenceUtil.currentEntityManager();
		store.getTransaction().begin();
		store.persist(definition);
		store.getTransaction().commit();
		return definition;
	}

	@Test
	public void stylesheetFormattedAlertsStartTheirFileAndAppendToIt() throws Exception {
		// Two alerts, for acme and zenith, go through one FileWriterAction whose formatter applies
		// the stylesheet below, and both must end up in the same file.
		AlertDefinition definition = stored(new TriggerSourceDefinition(new EventSource()));
		File dir = Files.createTempDirectory("alerts").toFile();
		File stylesheet = new File(dir, "mark.xsl");
		// The stylesheet copies every node and attribute unchanged except the type attribute of an
		// Alert element, which it sets to seen. Counting type="seen" therefore counts the alerts
		// written.
		Files.write(stylesheet.toPath(), ("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:template match='@*|node()'><xsl:copy><xsl:apply-templates select='@*|node()'/></xsl:copy></xsl:template>"
				+ "<xsl:template match='Alert/@type'><xsl:attribute name='type'>seen</xsl:attribute></xsl:template>"
				+ "</xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
		File file = new File(dir, "alerts.xml");
		FileWriterAction action = new FileWriterAction(file.getPath(), new TransformerFormatter(stylesheet.getPath()));
		for (String partner : new String[] {"acme", "zenith"}) {
			ActiveAlert alert = ActiveAlert.newInstanceForJUnitTesting(definition);
			alert.addSourceData(data(-1, partner, 900));
			action.invoke(alert);
		}
		String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// A split with limit -1 keeps trailing empty pieces, so pieces minus one equals
		// occurrences. A result of 2 means the second alert was appended rather than replacing the
		// first.
		assertEquals(written, 2, written.split("type=\"seen\"", -1).length - 1);
		assertTrue(written, written.contains(">acme<") && written.contains(">zenith<"));
	}

	@Test
	public void anEnablerActionStoresTheActionsItEnables() throws Exception {
		// Only the target's enabled flag is checked later; its file plays no part in the
		// assertions.
		FileWriterAction target = new FileWriterAction("unused.txt", new CSVFormatter());
		target.enable(false);
		// The target goes into the trigger source and is stored with the definition before its id
		// is read for the enabler.
		AlertDefinition definition = stored(new TriggerSourceDefinition(new EventSource(), target));
		ActionEnablerAction enabler = new ActionEnablerAction(true);
		enabler.addAlertAction(target.getId());
		enabler.invoke(ActiveAlert.newInstanceForJUnitTesting(definition));
		// A new entity manager reads the action from the store, so the assertion sees the
		// committed flag rather than an instance cached in the current manager.
		EntityManager fresh = PersistenceUtil.createEntityManager();
		try {
			assertTrue(fresh.find(AbstractAlertAction.class, Long.valueOf(target.getId())).isEnabled());
		} finally {
			fresh.close();
		}
	}

	/** A task action gives its users one task, which the task list finds by user, priority and state and closes. */
	@Test
	public void aTaskActionGivesItsUsersATaskThatTheListFindsAndRemoves() throws Exception {
		AlertDefinition definition = stored(new TriggerSourceDefinition(new EventSource()));
		TaskAction action = new TaskAction("Check transfer", "operations", new TextFormatter("{1,Partner} sent {1,Size} bytes"));
		action.addUserId("alice");
		action.addUserId("bob");
		action.setPriority(Priority.High);
		ActiveAlert alert = ActiveAlert.newInstanceForJUnitTesting(definition);
		alert.addSourceData(data(-1, "acme", 900));
		action.invoke(alert);
		TaskManager tasks = TaskManager.getInstance();
		// bob with High and New matches the one task. carol was never added, and alice's task is
		// High rather than Low, so those two filters find nothing.
		assertEquals(1, tasks.getTasks(new TaskFilter().setUserId("bob").setPriority(Priority.High).setState(TaskState.New)).size());
		assertEquals(0, tasks.getTasks(new TaskFilter().setUserId("carol")).size());
		assertEquals(0, tasks.getTasks(new TaskFilter().setUserId("alice").setPriority(Priority.Low)).size());
		// a singleton task action adds no second task of that title, for an in-process alert too
		new SingletonTaskAction("Check transfer", "operations", new TextFormatter("again")).invoke(
				new InprocessAlert(definition.getId(), new ArrayList<SourceData>(Arrays.asList(data(-1, "acme", 900))), 0, 0L, null, null));
		// Filtering by the full title counts the task from the task action and finds none added by
		// the singleton action.
		assertEquals(1, tasks.getTasks(new TaskFilter().setTitle("Check transfer")).size());
		// The query comes from a filter on the title 'Check'. Afterwards bob has no task, so that
		// filter matched the 'Check transfer' task.
		tasks.removeAllTasks(tasks.getTasksQuery(new TaskFilter().setTitle("Check")));
		assertEquals(0, tasks.getTasks(new TaskFilter().setUserId("bob")).size());
	}

	/**
	 * A started alert whose source is a time lapse runs its action once the lapse has run out, and again
	 * each time it restarts, with no fire limit set.
	 */
	@Test
	public void aTimeLapseAlertRunsItsActionWhenTheLapseRunsOut() throws Exception {
		File file = new File(Files.createTempDirectory("alerts").toFile(), "lapse.txt");
		// The file action is the definition's only action, and its text names the timer's total
		// time span, so each line written marks one run-out of the lapse.
		AlertDefinition definition = stored(new TriggerSourceDefinition(new TimeLapseSource(1),
				new FileWriterAction(file.getPath(), new TextFormatter("lapsed after {1,Timer.TotalTimeSpan}"))));
		// The scheduler is started before the definition, and the finally block stops it even if
		// the wait or stop fails.
		TaskScheduler.getInstance().start();
		try {
			definition.start(false);
			// The loop ends after 200 polls of 50 ms, about 10 s, or once the file exists with at
			// least three lines. The existence check comes first because Files.readAllLines throws
			// on a missing file.
			for (int i = 0; i < 200 && (!file.exists() || Files.readAllLines(file.toPath()).size() < 3); i++) {
				Thread.sleep(50);
			}
			definition.stop();
		} finally {
			TaskScheduler.getInstance().stop();
		}
		String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(written, written.startsWith("lapsed after "));
		// The text starts with the marker, so k occurrences give k + 1 pieces; more than 3 pieces
		// means at least three runs were written.
		assertTrue(written, written.split("lapsed after ", -1).length > 3);
	}

	/**
	 * An alert on partner updates, started by the alerts singleton's update, writes each rename that the
	 * administration commits; none while the definition is disabled and updated, again once it is enabled and
	 * updated, and none once it is deleted, with its action.
	 */
	@Test
	public void anEventAlertFollowsItsDefinitionUntilItIsDeleted() throws Exception {
		File file = new File(Files.createTempDirectory("alerts").toFile(), "partners.txt");
		// Each PartnerUpdated event writes its Event.ExtendedEventContent as one line of the file.
		FileWriterAction action = new FileWriterAction(file.getPath(), new TextFormatter("{1,Event.ExtendedEventContent}\n"));
		AlertDefinition definition = stored(new TriggerSourceDefinition(
				new EventSource(EventType.Administration_Configuration_Party_PartnerUpdated), action));
		// Both ids are read now, because the definition and its action are deleted before the
		// final checks look them up.
		String id = definition.getId();
		Long actionId = Long.valueOf(action.getId());
		// The trading-engine schemas load only after the definition is stored. The event system
		// then gets an empty EventSystem configuration and is started before any subscriber is
		// added.
		new SchemaLoader().start("tradingEngineSchemas");
		EventConfiguration.getInstance().load("<EventSystem/>");
		EventManager.getInstance().start();
		final List<String> seen = new CopyOnWriteArrayList<String>();
		// Records the extended content of every event as text, at the lowest priority, for rename
		// to wait on.
		EventManager.getInstance().subscribe(new EventSubscriber() {
			public void onEvent(Event event) {
				seen.add(String.valueOf(event.getExtendedContent()));
			}
		}, AllFilter.getInstance(), EventManager.MIN_PRIORITY);
		try {
			// Updating the stored definition through the singleton starts the alert; start is
			// never called on the definition in this test.
			AlertDefinitionsSingleton.getInstance().updateAlert(id);
			EntityManager store = PersistenceUtil.createEntityManager();
			store.getTransaction().begin();
			RemoteParty partner = PartyManagerFactory.getPartyManager().createRemoteParty();
			partner.setPartyName("Acme");
			partner.addRoutingId(new RoutingId(null, "acme"));
			store.persist(partner);
			store.getTransaction().commit();
			store.close();
			// The object id from the party's identity is the key rename uses to find the
			// RemoteParty.
			Long partnerId = partner.getIdentity().getObjectId();
			// The alert runs for Acme 1, is disabled for Acme 2, enabled again for Acme 3 and
			// deleted before Acme 4, so only 1 and 3 may reach the file.
			rename(partnerId, "Acme 1", seen);
			enable(id, false);
			rename(partnerId, "Acme 2", seen);
			enable(id, true);
			rename(partnerId, "Acme 3", seen);
			AlertDefinitionsSingleton.getInstance().deleteAlert(id);
			rename(partnerId, "Acme 4", seen);
		} finally {
			// Both singletons are reset in finally, so a failing step does not leave them running
			// for later tests.
			EventManager.resetInstance();
			EventConfiguration.resetInstance();
		}
		String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(written, written.contains("Name(Acme 1)") && written.contains("Name(Acme 3)"));
		assertFalse(written, written.contains("Acme 2") || written.contains("Acme 4"));
		EntityManager fresh = PersistenceUtil.createEntityManager();
		try {
			// Deleting through the singleton removed both the definition and its action from the
			// store, as a new entity manager shows.
			assertEquals(null, fresh.find(AlertDefinition.class, Long.valueOf(id)));
			assertEquals(null, fresh.find(AbstractAlertAction.class, actionId));
		} finally {
			fresh.close();
		}
	}

	/** Renames the partner as the administration does, and waits until the last subscriber has its event. */
	private static void rename(Long partnerId, String name, List<String> seen) throws InterruptedException {
		// Commits the new name in a separate entity manager and closes it, then polls up to 100
		// times at 50 ms, about 5 s, for Name(name) in the recorded events. The assertion reports
		// the whole list if the name never shows up.
		EntityManager store = PersistenceUtil.createEntityManager();
		store.getTransaction().begin();
		store.find(RemoteParty.class, partnerId).setPartyName(name);
		store.getTransaction().commit();
		store.close();
		for (int i = 0; i < 100 && !seen.toString().contains("Name(" + name + ")"); i++) {
			Thread.sleep(50);
		}
		assertTrue(seen.toString(), seen.toString().contains("Name(" + name + ")"));
	}

	/** Stores the definition enabled or not, as the administration does, and has the singleton update it. */
	private static void enable(String id, boolean enabled) {
		// The flag is committed and the manager closed before updateAlert runs, so the singleton
		// works from the stored state.
		EntityManager store = PersistenceUtil.createEntityManager();
		store.getTransaction().begin();
		store.find(AlertDefinition.class, Long.valueOf(id)).enable(enabled);
		store.getTransaction().commit();
		store.close();
		AlertDefinitionsSingleton.getInstance().updateAlert(id);
	}
}
