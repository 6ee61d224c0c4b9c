package com.elronor.jobengine.startup;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.elronor.clustercontroller.StartupService;
import com.elronor.jobengine.AbstractChore;
import com.elronor.jobengine.FinalStatus;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The startup.xml service that runs the provisioning jobs. Its param is a ';'-separated list of
 * name=value pairs: enabled (true unless "false") and jobDirectory (by default "jobs" in the
 * cyclone.confDir directory). When started it runs, in name order, each job file *.xml of that
 * directory once, then renames the file to *.xml.done, or *.xml.failed when a chore failed.
 * <p>A job file lists its chores in order; each names its class (a subclass of AbstractChore)
 * and its parameters, and all chores of a job share one context:
 * <pre>
 * &lt;Job&gt;
 *   &lt;Chore class="com.elronor.provisioning.runtime.chores.CreateCommunityChore"&gt;
 *     &lt;Parameter name="Community_Name" value="Acme"/&gt;
 *   &lt;/Chore&gt;
 * &lt;/Job&gt;
 * </pre>
 * The job stops at the first chore that returns an error status or throws.
 */
public class JobStarter implements StartupService {

    private static final Logger logger = Logger.getLogger(JobStarter.class);

    private boolean enabled = true;
    private File jobDirectory;
    private Thread runner;

    public void init(String params) throws Exception {
        Map<String, String> values = new HashMap<String, String>();
        if (params != null) {
            StringTokenizer tokenizer = new StringTokenizer(params, ";");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken().trim();
                int equals = token.indexOf('=');
                if (equals > 0) {
                    values.put(token.substring(0, equals).trim(), token.substring(equals + 1).trim());
                }
            }
        }
        enabled = !"false".equalsIgnoreCase(values.get("enabled"));
        String dir = values.get("jobDirectory");
        jobDirectory = new File(dir != null ? dir : System.getProperty("cyclone.confDir", "../conf/") + "jobs");
    }

    public void start() throws Exception {
        if (!enabled) {
            logger.info("Job starter is disabled");
            return;
        }
        runner = new EventedThread(new Runnable() {
            public void run() {
                runJobs();
            }
        }, "JobStarter");
        runner.start();
    }

    public void stop() throws Exception {
        if (runner != null) {
            runner.interrupt();
        }
    }

    private void runJobs() {
        File[] jobs = jobDirectory.listFiles();
        if (jobs == null) {
            logger.info("No job directory " + jobDirectory.getAbsolutePath());
            return;
        }
        Arrays.sort(jobs);
        for (File job : jobs) {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            if (job.isFile() && job.getName().endsWith(".xml")) {
                boolean succeeded = runJob(job);
                File renamed = new File(job.getPath() + (succeeded ? ".done" : ".failed"));
                if (!job.renameTo(renamed)) {
                    logger.error("Unable to rename job file " + job + " to " + renamed);
                }
            }
        }
    }

    /**
     * @return true if every chore of the job succeeded
     */
    private boolean runJob(File job) {
        logger.info("Running job " + job.getName());
        Map<String, Object> context = new HashMap<String, Object>();
        try {
            Document document = new SAXReader().read(job);
            List<?> chores = document.getRootElement().elements("Chore");
            for (Object o : chores) {
                Element choreElement = (Element) o;
                String className = choreElement.attributeValue("class");
                Map<String, String> parameters = new LinkedHashMap<String, String>();
                for (Object p : choreElement.elements("Parameter")) {
                    Element parameter = (Element) p;
                    parameters.put(parameter.attributeValue("name"), parameter.attributeValue("value"));
                }
                AbstractChore chore = (AbstractChore) Class.forName(className).getConstructor().newInstance();
                chore.setParameters(parameters);
                chore.setContext(context);
                FinalStatus status = chore.execute();
                if (status.isError()) {
                    logger.error("Job " + job.getName() + " stopped: chore " + className + " failed: " + status.getMessage());
                    return false;
                }
            }
        } catch (Exception e) {
            logger.error("Job " + job.getName() + " failed", e);
            return false;
        }
        logger.info("Job " + job.getName() + " completed");
        return true;
    }
}
