/*
 * Fans each store call out to three separate lists of delegate storages, one list per storage
 * interface, so several sinks can receive the same execution data. The lists are filled through
 * the setters or the add methods. They are read only when a store method runs, which passes its
 * arguments unchanged to each delegate in list order. The three lists share no state, and one
 * object may appear in several of them. Nothing here synchronizes access to the lists.
 */
package si.elmevo.common.executiontracker;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import si.elmevo.common.utils.CollectionUtil;

public class ArrayExecutionStorage implements CodeExecutionStorage, ServiceExecutionStorage, ServiceUsageStorage
{
       /**
        * Delegates for storeCodeExecution. The field stays null until a setter or an add method
        * runs.
        */
       private List<CodeExecutionStorage> codeExecutionStorages;
       private List<ServiceExecutionStorage> serviceExecutionStorages;
       private List<ServiceUsageStorage> serviceUsageStorages;

       /**
        * Returns the live list, not a copy, so changes made through it affect later store calls.
        */
       public List<CodeExecutionStorage> getCodeExecutionStorages()
       {
              return codeExecutionStorages;
       }

       /**
        * Installs the given list itself. Later add calls append into that same list, so it must
        * accept additions.
        */
       public void setCodeExecutionStorages(List<CodeExecutionStorage> codeExecutionStorages)
       {
              this.codeExecutionStorages = codeExecutionStorages;
       }

       /**
        * When no list is installed yet, copies the argument into a new LinkedList, so later
        * changes to the caller's collection do not leak in. Otherwise appends into the existing
        * list, which may be one a caller handed to the setter. Duplicates are kept, so a storage
        * added twice receives each execution twice.
        */
       public void addCodeExecutionStorage(Collection<CodeExecutionStorage> codeExecutionStorages)
       {
              if (this.codeExecutionStorages == null)
              {
                     this.codeExecutionStorages = new LinkedList<>(codeExecutionStorages);
              }
              else
              {
                     this.codeExecutionStorages.addAll(codeExecutionStorages);
              }
       }

       /**
        * Varargs form that appends each argument in order. Calling it with no arguments still
        * replaces a null field with an empty list.
        */
       public void addCodeExecutionStorage(CodeExecutionStorage... codeExecutionStorages)
       {
              if (this.codeExecutionStorages == null)
              {
                     this.codeExecutionStorages = new LinkedList<>();
              }

              for (CodeExecutionStorage codeExecutionStorage : codeExecutionStorages)
              {
                     this.codeExecutionStorages.add(codeExecutionStorage);
              }
       }

       public List<ServiceExecutionStorage> getServiceExecutionStorages()
       {
              return serviceExecutionStorages;
       }

       public void setServiceExecutionStorages(List<ServiceExecutionStorage> serviceExecutionStorages)
       {
              this.serviceExecutionStorages = serviceExecutionStorages;
       }

       /**
        * Same rules as addCodeExecutionStorage(Collection), applied to the service execution list.
        */
       public void addServiceExecutionStorage(Collection<ServiceExecutionStorage> serviceExecutionStorages)
       {
              if (this.serviceExecutionStorages == null)
              {
                     this.serviceExecutionStorages = new LinkedList<>(serviceExecutionStorages);
              }
              else
              {
                     this.serviceExecutionStorages.addAll(serviceExecutionStorages);
              }
       }

       /**
        * Same rules as the varargs addCodeExecutionStorage, applied to the service execution list.
        */
       public void addServiceExecutionStorage(ServiceExecutionStorage... serviceExecutionStorages)
       {
              if (this.serviceExecutionStorages == null)
              {
                     this.serviceExecutionStorages = new LinkedList<>();
              }

              for (ServiceExecutionStorage serviceExecutionStorage : serviceExecutionStorages)
              {
                     this.serviceExecutionStorages.add(serviceExecutionStorage);
              }
       }

       public List<ServiceUsageStorage> getServiceUsageStorages()
       {
              return serviceUsageStorages;
       }

       public void setServiceUsageStorages(List<ServiceUsageStorage> serviceUsageStorages)
       {
              this.serviceUsageStorages = serviceUsageStorages;
       }

       /**
        * Same rules as addCodeExecutionStorage(Collection), applied to the service usage list.
        */
       public void addServiceUsageStorage(Collection<ServiceUsageStorage> serviceUsageStorages)
       {
              if (this.serviceUsageStorages == null)
              {
                     this.serviceUsageStorages = new LinkedList<>(serviceUsageStorages);
              }
              else
              {
                     this.serviceUsageStorages.addAll(serviceUsageStorages);
              }
       }

       /**
        * Same rules as the varargs addCodeExecutionStorage, applied to the service usage list.
        */
       public void addServiceUsageStorage(ServiceUsageStorage... serviceUsageStorages)
       {
              if (this.serviceUsageStorages == null)
              {
                     this.serviceUsageStorages = new LinkedList<>();
              }

              for (ServiceUsageStorage serviceUsageStorage : serviceUsageStorages)
              {
                     this.serviceUsageStorages.add(serviceUsageStorage);
              }
       }

       /**
        * Hands the same CodeExecution instance to each delegate in list order. If one delegate
        * throws, the exception propagates and the delegates after it are not called.
        */
       @Override
       public void storeCodeExecution(CodeExecution codeExecution)
       {
              if (CollectionUtil.isNotEmpty(this.codeExecutionStorages))
              {
                     for (CodeExecutionStorage codeExecutionStorage : this.codeExecutionStorages)
                     {
                            codeExecutionStorage.storeCodeExecution(codeExecution);
                     }
              }
       }

       /**
        * Forwards all four arguments untouched, including a null response or error, with the same
        * ordering and failure rule as storeCodeExecution.
        */
       @Override
       public void storeServiceExecution(CodeExecution codeExecution, Map<String, Object> requestParameters, Object response, Throwable error)
       {
              if (CollectionUtil.isNotEmpty(this.serviceExecutionStorages))
              {
                     for (ServiceExecutionStorage serviceExecutionStorage : this.serviceExecutionStorages)
                     {
                            serviceExecutionStorage.storeServiceExecution(codeExecution, requestParameters, response, error);
                     }
              }
       }

       /**
        * Same fan-out for usage records: the success flag goes to each delegate in order.
        */
       @Override
       public void storeServiceUsage(CodeExecution codeExecution, boolean success)
       {
              if (CollectionUtil.isNotEmpty(this.serviceUsageStorages))
              {
                     for (ServiceUsageStorage serviceUsageStorage : this.serviceUsageStorages)
                     {
                            serviceUsageStorage.storeServiceUsage(codeExecution, success);
                     }
              }
       }
}
