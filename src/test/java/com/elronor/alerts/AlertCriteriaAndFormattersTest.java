package com.elronor.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.elronor.alerts.actions.formatters.CSVFormatter;
import com.elronor.alerts.actions.formatters.TextFormatter;
import com.elronor.alerts.sources.EventSource;
import com.elronor.alerts.sources.criteria.CompareOperator;
import com.elronor.alerts.sources.criteria.CompareOperatorType;
import com.elronor.alerts.sources.criteria.LogicalOperator;
import com.elronor.alerts.sources.criteria.LogicalOperatorType;
import com.elronor.alerts.sources.criteria.SourceDataOperand;
import com.elronor.alerts.sources.criteria.ValueOperand;

/** AL-02 (alert criteria over the triggering data) and AL-03 (text and CSV formatting of an alert). */
public class AlertCriteriaAndFormattersTest {

	private static SourceData data(int sequence, String partner, int size) {
		SourceData d = new SourceData(new EventSource(), sequence);
		d.appendData("Partner", partner);
		d.appendData("Size", size);
		return d;
	}

	@Test
	public void criteriaCompareTypedValuesAndCombine() {
		List<SourceData> data = Arrays.asList(data(-1, "acme", 900), data(-1, "zenith", 2048));
		// the last data point by default; a 1-based index picks one
		CompareOperator big = new CompareOperator(CompareOperatorType.GreaterThan, new SourceDataOperand("Size"), new ValueOperand(1000));
		assertTrue(big.evaluate(data));
		CompareOperator firstBig = new CompareOperator(CompareOperatorType.GreaterThan, new SourceDataOperand("Size", 1), new ValueOperand(1000));
		assertFalse(firstBig.evaluate(data));
		// numbers compare as numbers, not as text ("900" > "1000" as text)
		assertTrue(new CompareOperator(CompareOperatorType.LessThan, new SourceDataOperand("Size", 1), new ValueOperand(1000)).evaluate(data));
		// a missing element fails every comparison, NotEquals too
		assertFalse(new CompareOperator(CompareOperatorType.NotEquals, new SourceDataOperand("Missing"), new ValueOperand("x")).evaluate(data));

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
	}

	@Test
	public void textFormatterSubstitutesIdentifiersAndReportsBadOnes() throws Exception {
		List<SourceData> data = new ArrayList<SourceData>(Arrays.asList(data(-1, "acme", 900)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new TextFormatter("{1,Partner} sent {1, Size} bytes {{ok}; {3,Partner}; {x}").format(null, data, out);
		String text = out.toString("UTF-8").trim();
		assertTrue(text, text.startsWith("acme sent 900 bytes {ok}; [Invalid index of 3. Index must not be greater than source data size of 1]; "));
		assertTrue(text, text.endsWith("[Invalid Identifier, missing comma: x]"));
	}

	@Test
	public void csvFormatterWritesANamesAndAValuesRowPerSource() throws Exception {
		List<SourceData> data = Arrays.asList(data(-1, "acme", 900));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new CSVFormatter().format(new AlertDefinition("Big transfer", "transactions"), data, out);
		String[] lines = out.toString("UTF-8").split("\r?\n");
		assertEquals("Name, Type", lines[0]);
		assertEquals("Big transfer, transactions", lines[1]);
		assertTrue(lines[3], lines[3].startsWith("Source type, ") && lines[3].endsWith(", Partner, Size"));
		assertTrue(lines[4], lines[4].startsWith(EventSource.class.getName() + ", ") && lines[4].endsWith(", acme, 900"));
	}
}
