/*
 * Runs one share of a Run's repeated clustering jobs on its own thread. For each index in [start,
 * end) it loads input through Run and builds a solution. The solution either goes into the owner's
 * shared clusterings list or, in sequential mode, to Run.processSequential. Each run also advances
 * the owner's star and progress counters.
 */
package launch;

import clustering.Clustering;

/**
 * Works on one chunk of the runs.
 */
public final class ChunkWorker
  implements Runnable {
	
  private ChartSettings options;
  private int start;
  private int end;
  private Run owner;
  
  public ChunkWorker(Run owner, ChartSettings options, int start, int end)
  {
    this.owner = owner;
    this.options = options;
    this.start = start;
    this.end = end;
  }
  
  public final void run()
  {
    // start is the loop counter itself, so a worker does its range once; a failed index is logged
    // by the catch and still counted by the increment below.
    while (this.start < this.end) {
      try
      {
        Object[] layout = Run.loadInput(this.owner, this.options);
        
        float[][] points = (float[][])layout[0];
        String metadata = layout[1].toString();
        Clustering solution = Run.buildSolution(this.options, points, metadata);
        if (!this.options.sequential)    
          this.owner.clusterings.add(solution);
        else
        {
          // In sequential mode only the first solution is stored; later runs add the string "1" so
          // the list size still counts the runs passed to processSequential.
          if (this.owner.clusterings.size() == 0) {
            this.owner.clusterings.add(solution);
          }
          else {
            this.owner.clusterings.add("1");
          }
          Run.processSequential(this.owner, solution, this.owner.clusterings.size(), this.options);
        }
        // runCount only increments when output is not silent and groupSize exceeds 1; with
        // groupSize 50 the divisor is 5.0, so counts 0, 5, 10 and so on print a star and add 10 to
        // the bar.
        if ((!this.options.silent) && (this.options.groupSize > 1) && 
          (Math.floor(this.owner.runCount++ % (this.options.groupSize / 10.0)) == 0.0))
        {
          System.out.print("*");
          
          int curr = this.owner.status.progress.getValue();
          this.owner.status.progress.setValue(curr + 10);
          this.owner.stars += 1;
        }
      }
      catch (Exception e) {
        System.err.println("Run " + this.start + " failed: " + e);
      }
      this.start += 1;
    }
  }
}
