// Stand-in for the scheduler (scheduled tasks): a plain no-op service.
package coldfusion.scheduling;

import coldfusion.server.SchedulerService;

public class Scheduler implements SchedulerService {
}
