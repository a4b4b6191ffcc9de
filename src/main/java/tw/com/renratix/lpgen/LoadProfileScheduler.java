/*
 * Builds a JPA EntityManager from the "lpgen" persistence unit and hands it to a Quartz job
 * through the job's data map. It then schedules the job on the default scheduler to fire at once
 * and every 15 seconds after that. main returns as soon as the scheduler has started.
 */
package tw.com.renratix.lpgen;

import javax.persistence.EntityManager;
import javax.persistence.Persistence;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * 演示電表排程: 每15秒執行 LoadProfileJob, 將現在這一分鐘的讀值寫入 H2 資料庫
 */
public class LoadProfileScheduler {

    public static void main(String[] args) throws SchedulerException {
        // JPA, persistence.xml 的 lpgen
        EntityManager em = Persistence.createEntityManagerFactory("lpgen").createEntityManager();

        JobDetail job = JobBuilder.newJob(LoadProfileJob.class)
                .withIdentity("loadProfileJob")
                .build();
        // The job has to read the EntityManager under this exact key. The same instance is reused
        // by every run of the job, not created per run.
        job.getJobDataMap().put("entityManager", em);

        // 每15秒一次, 不停止
        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity("loadProfileTrigger")
                .startNow()
                .withSchedule(SimpleScheduleBuilder.repeatSecondlyForever(15))
                .build();

        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        scheduler.scheduleJob(job, trigger);
        scheduler.start();
    }
}
