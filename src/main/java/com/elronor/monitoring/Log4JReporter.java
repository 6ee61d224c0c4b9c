/*
 * Sends the metrics of a Codahale registry to a log4j logger, one INFO line per metric. The
 * Builder collects the filter, the rate and duration units and the logger; build hands them to the
 * ScheduledReporter base class, which does the conversions behind convertRate and convertDuration.
 * The base class calls report with the filtered metrics sorted by name. Histograms and timers add
 * snapshot statistics through snapshot, while meters and timers add rates through rates.
 */
package com.elronor.monitoring;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;

import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Writes the metrics of a registry to a log4j logger at INFO level, one line a metric, each time
 * it reports.
 */
public class Log4JReporter extends ScheduledReporter {

    /**
     * Sets up a Log4JReporter. By default all metrics are written, rates per second, durations in
     * milliseconds, to the logger of this class.
     */
    public static class Builder {
        /**
         * The only required setting; every other field below has a default that build uses unless
         * a setter replaced it.
         */
        private final MetricRegistry registry;
        private MetricFilter filter = MetricFilter.ALL;
        private TimeUnit rateUnit = TimeUnit.SECONDS;
        private TimeUnit durationUnit = TimeUnit.MILLISECONDS;
        private Logger logger = Logger.getLogger(Log4JReporter.class);

        /**
         * Private, so forRegistry is the only way to obtain a Builder.
         */
        private Builder(MetricRegistry registry) {
            this.registry = registry;
        }

        /**
         * The filter decides which metrics the base class passes into report.
         */
        public Builder filter(MetricFilter filter) {
            this.filter = filter;
            return this;
        }

        public Builder convertRatesTo(TimeUnit rateUnit) {
            this.rateUnit = rateUnit;
            return this;
        }

        public Builder convertDurationsTo(TimeUnit durationUnit) {
            this.durationUnit = durationUnit;
            return this;
        }

        public Builder outputTo(Logger logger) {
            this.logger = logger;
            return this;
        }

        /**
         * Each call makes a new reporter from the current settings; later setter calls do not
         * affect reporters already built.
         */
        public Log4JReporter build() {
            return new Log4JReporter(registry, logger, rateUnit, durationUnit, filter);
        }
    }

    public static Builder forRegistry(MetricRegistry registry) {
        return new Builder(registry);
    }

    private final Logger logger;

    private Log4JReporter(MetricRegistry registry, Logger logger, TimeUnit rateUnit, TimeUnit durationUnit,
            MetricFilter filter) {
        super(registry, "log4j-reporter", filter, rateUnit, durationUnit);
        this.logger = logger;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void report(SortedMap<String, Gauge> gauges, SortedMap<String, Counter> counters,
            SortedMap<String, Histogram> histograms, SortedMap<String, Meter> meters, SortedMap<String, Timer> timers) {
        // The whole report is skipped when INFO is off, so gauges are not even evaluated.
        if (!logger.isInfoEnabled()) {
            return;
        }
        for (Map.Entry<String, Gauge> entry : gauges.entrySet()) {
            logger.info("type=GAUGE, name=" + entry.getKey() + ", value=" + entry.getValue().getValue());
        }
        for (Map.Entry<String, Counter> entry : counters.entrySet()) {
            logger.info("type=COUNTER, name=" + entry.getKey() + ", count=" + entry.getValue().getCount());
        }
        for (Map.Entry<String, Histogram> entry : histograms.entrySet()) {
            Histogram histogram = entry.getValue();
            // Histogram values are not durations, so the factor 1.0 writes them as recorded and no
            // unit is added.
            logger.info("type=HISTOGRAM, name=" + entry.getKey() + ", count=" + histogram.getCount()
                    + snapshot(histogram.getSnapshot(), 1.0, ""));
        }
        for (Map.Entry<String, Meter> entry : meters.entrySet()) {
            Meter meter = entry.getValue();
            logger.info("type=METER, name=" + entry.getKey() + ", count=" + meter.getCount()
                    + rates(meter.getMeanRate(), meter.getOneMinuteRate(), meter.getFiveMinuteRate(),
                            meter.getFifteenMinuteRate()));
        }
        for (Map.Entry<String, Timer> entry : timers.entrySet()) {
            Timer timer = entry.getValue();
            // Timer snapshots hold nanoseconds, and convertDuration(1) gives the factor to the
            // duration unit. With milliseconds the factor is 0.000001, so a max of 2,500,000 ns is
            // written as max=2.5.
            logger.info("type=TIMER, name=" + entry.getKey() + ", count=" + timer.getCount()
                    + snapshot(timer.getSnapshot(), convertDuration(1), ", duration_unit=" + getDurationUnit())
                    + rates(timer.getMeanRate(), timer.getOneMinuteRate(), timer.getFiveMinuteRate(),
                            timer.getFifteenMinuteRate()));
        }
    }

    private String snapshot(Snapshot s, double factor, String unit) {
        // Every statistic is multiplied by the same factor. The unit text goes last and is empty
        // for histograms.
        return ", min=" + s.getMin() * factor + ", max=" + s.getMax() * factor + ", mean=" + s.getMean() * factor
                + ", stddev=" + s.getStdDev() * factor + ", median=" + s.getMedian() * factor
                + ", p75=" + s.get75thPercentile() * factor + ", p95=" + s.get95thPercentile() * factor
                + ", p99=" + s.get99thPercentile() * factor + unit;
    }

    private String rates(double mean, double m1, double m5, double m15) {
        // The base class gives the rates per second and convertRate turns them into the rate unit.
        // With minutes, a mean of 2 per second is written as 120.
        return ", mean_rate=" + convertRate(mean) + ", m1=" + convertRate(m1) + ", m5=" + convertRate(m5)
                + ", m15=" + convertRate(m15) + ", rate_unit=events/" + getRateUnit();
    }
}
