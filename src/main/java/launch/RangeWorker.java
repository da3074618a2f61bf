/*
 * Processes one contiguous slice of a directory list on a worker thread, passing each directory
 * and its index to runBM.processDirectory.
 */
package launch;

import java.io.File;

final class RangeWorker
  implements Runnable
{
  private int start;
  private int end;
  private File[] files;
  private String[] args;
  private runBM owner;
  
  public RangeWorker(runBM owner, String[] args, int start, int end, File[] files)
  {
    this.owner = owner;
    this.args = args;
    this.start = start;
    this.end = end;
    this.files = files;
  }
  
  public final void run()
  {
    while (this.start < this.end)
    {
      // Options are rebuilt from args for each directory because processDirectory rewrites
      // inputName and dataRows on the object it gets.
      ChartSettings o = new ChartSettings();
      o.parseArgs(this.args);
      o = runBM.applyBatchOptions(o);
      o.silent = true;
      this.owner.processDirectory(this.files[this.start], o, this.start);
      this.start += 1;
    }
  }
}
