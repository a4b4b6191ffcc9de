/*
 * Quartz job that upserts one demo load-profile row per firing, keyed by the current minute as a
 * formatted string. It takes an EntityManager from the job data map, draws a random measurement
 * and, in one transaction, either persists a new row or overwrites the measurement of the first
 * row found with that key. Any exception rolls the transaction back and is only printed, so the
 * scheduler never sees a failure.
 */
package tw.com.renratix.lpgen;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.persistence.EntityManager;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import tw.com.renratix.lpgen.model.LoadProfileForDemo;

public class LoadProfileJob implements Job {
    private static final Logger logger = Logger.getLogger(LoadProfileJob.class.getName());

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        System.out.println(">> execute=" + jobExecutionContext.getFireTime());
        
        // The scheduling code must put the EntityManager into the job data map under
        // "entityManager".
        EntityManager em = (EntityManager)jobExecutionContext.getJobDetail().getJobDataMap().get("entityManager");
        
        try {
            // 演示電表
            // 現在日期時間
            SimpleDateFormat sdfTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdfTimestamp.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
            SimpleDateFormat sdfInterval = new SimpleDateFormat("HH:mm");
            sdfInterval.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
            Calendar now = Calendar.getInstance();
            // Zeroing seconds and milliseconds makes every firing within one minute share a key,
            // e.g. 10:37:42 gives "…T10:37:00" and interval "10:37".
            now.set(Calendar.MILLISECOND, 0);
            now.set(Calendar.SECOND, 0);
            String timestamp = sdfTimestamp.format(now.getTime());
            String interval = sdfInterval.format(now.getTime());

            // 隨機 [5,21)
            double measurement = Math.random() * 16 + 5;

            // JPA
            em.getTransaction().begin();
            
            // The timestamp is matched as a string, so stored values must use exactly this format
            // and zone.
            List<LoadProfileForDemo> loadProfiles = em.createQuery("FROM LoadProfile lp WHERE lp.timestamp = :timestamp", LoadProfileForDemo.class)
                    .setParameter("timestamp", timestamp)
                    .getResultList();
            // JPA 新增／更新
            if (loadProfiles.isEmpty()) {
                LoadProfileForDemo lp = new LoadProfileForDemo("風威電力", timestamp, interval, measurement);
                em.persist(lp);
            } else {
                LoadProfileForDemo lp = loadProfiles.get(0);
                lp.setMeasurement(measurement);
                // merge returns the managed instance; the new measurement is written at commit.
                lp = em.merge(lp);
            }
            em.getTransaction().commit();

        } catch (Exception ex) {
            em.getTransaction().rollback();
            ex.printStackTrace();
        }
    }
}
